/*
 * Builds a breathing-reminder main screen entirely in code: a tappable circle, a Start/Stop
 * button, a guide link, practice figures, a card of choice rows and an intensive switch. Settings
 * are loaded once in onCreate, and every change goes through update, which saves and then calls
 * refresh. refresh is the one place that copies the settings, BreathService's running state and
 * times, and the practice log into the views, so every lateinit view must exist before it first
 * runs. While the activity is resumed, a ten-second main-thread tick and a listener installed on
 * BreathService both call refresh; onPause removes both.
 */
package app.cymetec

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import java.time.LocalDate

class MainActivity : Activity() {
    private lateinit var settings: Settings
    private lateinit var look: Look
    /**
     * Bound to the main looper, so posted runnables run on the UI thread, where refresh is allowed
     * to touch views.
     */
    private val clock = Handler(Looper.getMainLooper())
    /**
     * Set from the watch system feature in onCreate; it picks smaller sizes and paddings and hides
     * the subtitle and the idle circle text.
     */
    private var isWatch = false

    private lateinit var circle: BreathCircle
    private lateinit var circleText: TextView
    private lateinit var startButton: TextView
    private lateinit var intervalValue: TextView
    private lateinit var variationValue: TextView
    private lateinit var sessionValue: TextView
    private lateinit var beginValue: TextView
    private lateinit var patternValue: TextView
    private lateinit var starterNote: TextView
    private lateinit var intensiveNote: TextView
    private lateinit var intensiveSwitch: Switch
    private lateinit var variationRow: View
    private lateinit var totalValue: TextView
    private lateinit var todayValue: TextView
    private lateinit var streakValue: TextView
    private lateinit var practiceNote: TextView
    /**
     * Rows that are disabled and dimmed to 45% alpha by refresh while a session runs.
     */
    private lateinit var controls: List<View>

    /**
     * Reposts itself after each refresh so the "min left" text in the circle stays current;
     * without the removal in onPause it would keep running after the screen goes away.
     */
    private val clockTick = object : Runnable {
        override fun run() {
            refresh()
            clock.postDelayed(this, 10_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Has to be known before Look is built, because Look receives it.
        isWatch = packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)
        settings = Settings.load(this)
        look = Look(this, isWatch)
        look.styleWindow()

        val screen = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val pad = if (isWatch) look.dp(20) else look.dp(24)
        screen.setPadding(pad, if (isWatch) look.dp(30) else look.dp(32), pad, look.dp(36))

        screen.addView(look.title("Breath Bell", if (isWatch) 20f else 32f).apply {
            if (isWatch) gravity = Gravity.CENTER
        })
        if (!isWatch) screen.addView(look.note(
            "A soft vibration now and then, to bring you back to the breath.", 15f
        ).apply { setPadding(0, look.dp(4), 0, 0) })

        // The circle is 120 dp on a watch and 220 dp elsewhere; its layer gets 24 dp more height
        // so it is not clipped.
        val circleSize = look.dp(if (isWatch) 120 else 220)
        circle = BreathCircle(this, look.accent, look.accentSoft)
        circleText = look.text("", if (isWatch) 12f else 14f, look.onAccent).apply {
            gravity = Gravity.CENTER; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        val circleLayer = FrameLayout(this).apply {
            addView(circle, FrameLayout.LayoutParams(circleSize, circleSize, Gravity.CENTER))
            // The label is half the circle's width, so a two-line text such as "Count to 10" wraps
            // inside the circle.
            addView(circleText, FrameLayout.LayoutParams(
                circleSize / 2, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER
            ))
            // Plays the pattern as a preview, read from settings at tap time so it follows later
            // picks.
            setOnClickListener { Haptics(this@MainActivity).play(settings.pattern) }
        }
        // A width of -1 is MATCH_PARENT; layout turns the zero heights used below into
        // WRAP_CONTENT.
        screen.addView(circleLayer, layout(-1, circleSize + look.dp(24)).apply { topMargin = look.dp(12) })

        startButton = look.pill("Start", filled = true, sp = if (isWatch) 16f else 18f).apply {
            setOnClickListener {
                // The same button starts or stops, depending on whether the service is running at
                // the moment of the click.
                if (BreathService.running) BreathService.stop(this@MainActivity) else startSession()
            }
        }
        screen.addView(startButton, layout(-1, 0))

        val guide = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            val gpad = look.dp(18); setPadding(gpad, gpad, gpad, gpad)
            look.tappable(this, look.accentSoft, 22)
            setOnClickListener { startActivity(Intent(this@MainActivity, GuideActivity::class.java)) }
        }
        guide.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(look.strong("How to practise"))
            addView(look.note("Listen or read: counting, labelling and the pauses."))
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        guide.addView(look.text("▶", if (isWatch) 16f else 20f, look.accent).apply {
            setPadding(look.dp(12), 0, 0, 0)
        })
        screen.addView(guide, layout(-1, 0).apply { topMargin = look.dp(16) })

        val practice = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = look.rounded(look.card, 22, look.line)
            setPadding(look.dp(18), look.dp(16), look.dp(18), look.dp(16))
        }
        val stats = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        totalValue = stat(stats, "Total")
        todayValue = stat(stats, "Today")
        streakValue = stat(stats, "Streak")
        practice.addView(stats)
        practiceNote = look.note("").apply { setPadding(0, look.dp(12), 0, 0) }
        practice.addView(practiceNote)
        screen.addView(look.label("Your practice").apply { setPadding(look.dp(4), 0, 0, 0) },
            layout(-1, 0).apply { topMargin = look.dp(28) })
        screen.addView(practice, layout(-1, 0).apply { topMargin = look.dp(8) })

        screen.addView(look.label("Your session").apply { setPadding(look.dp(4), 0, 0, 0) },
            layout(-1, 0).apply { topMargin = look.dp(28) })
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = look.rounded(look.card, 22, look.line)
            setPadding(0, look.dp(4), 0, look.dp(4))
        }
        screen.addView(card, layout(-1, 0).apply { topMargin = look.dp(8) })

        // Maps dialog positions to the starter flag: position 0 is the starter and position 1 is
        // the bell only, so indexOf on the current flag gives the checked item.
        val startOptions = listOf(true, false)
        beginValue = choiceRow(card, "How to begin", listOf("3-min starter, then the bell", "Just the bell"),
            { startOptions.indexOf(settings.starter) }) { i ->
            update(settings.copy(starter = startOptions[i]))
        }
        divider(card)
        intervalValue = choiceRow(card, "Remind me every",
            Settings.INTERVAL_CHOICES.map { "$it min" },
            { Settings.INTERVAL_CHOICES.indexOf(settings.intervalMinutes) }) { i ->
            update(settings.copy(intervalMinutes = Settings.INTERVAL_CHOICES[i]))
        }
        divider(card)
        // A variation of 0 is shown as "Exact" and any other value, such as 2, as "± 2 min".
        variationValue = choiceRow(card, "Vary the timing",
            Settings.VARIATION_CHOICES.map { if (it == 0) "Exact" else "± $it min" },
            { Settings.VARIATION_CHOICES.indexOf(settings.variationMinutes) }) { i ->
            update(settings.copy(variationMinutes = Settings.VARIATION_CHOICES[i]))
        }
        // choiceRow puts the value view straight into its row, so its parent is the whole row.
        variationRow = variationValue.parent as View
        divider(card)
        // Just after divider(card), the last child is that divider; storing it in the tag lets
        // refresh hide it together with the row in intensive mode.
        variationRow.tag = card.getChildAt(card.childCount - 1)   // its trailing divider
        sessionValue = choiceRow(card, "Session length", Settings.SESSION_CHOICES.map {
            if (it == 0) "All day" else "$it min"
        }, { Settings.SESSION_CHOICES.indexOf(settings.sessionMinutes) }) { i ->
            update(settings.copy(sessionMinutes = Settings.SESSION_CHOICES[i]))
        }
        divider(card)
        // A new pick is saved and then played at once, so the user feels the chosen vibration.
        patternValue = choiceRow(card, "Vibration", Pattern.entries.map { it.label },
            { Pattern.entries.indexOf(settings.pattern) }) { i ->
            val picked = Pattern.entries[i]
            update(settings.copy(pattern = picked))
            Haptics(this).play(picked)
        }

        starterNote = look.note(
            "Starter: for 3 minutes, count 10 breaths, in and out, then start again. " +
                "A vibration tells you it's done. Then carry the breath into your day."
        ).apply { setPadding(look.dp(4), look.dp(10), look.dp(4), 0) }
        screen.addView(starterNote)
        screen.addView(look.note("Tap the circle to feel your vibration.").apply {
            gravity = Gravity.CENTER; setPadding(0, look.dp(10), 0, 0)
        })

        val intensive = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = look.rounded(look.card, 22, look.line)
            setPadding(look.dp(18), look.dp(14), look.dp(18), look.dp(16))
        }
        intensiveSwitch = Switch(this).apply {
            text = "Intensive Practise"
            setTextColor(look.ink)
            textSize = if (isWatch) 14f else 16f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            isChecked = settings.intensivePractise
            thumbTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(look.accent, look.muted)
            )
            // The AND keeps the accent's RGB and caps its alpha at 0x66; an opaque accent gives a
            // track at about 40% opacity.
            trackTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(look.accent and 0x66FFFFFF, look.line)
            )
            // A toggle that leaves settings equal to the current ones is dropped by update's
            // equality check.
            setOnCheckedChangeListener { _, on -> update(settings.copy(intensivePractise = on)) }
        }
        intensive.addView(intensiveSwitch)
        intensiveNote = look.note("").apply { setPadding(0, look.dp(4), look.dp(56), 0) }
        intensive.addView(intensiveNote)
        screen.addView(intensive, layout(-1, 0).apply { topMargin = look.dp(20) })
        controls = listOf(beginValue.parent as View, intervalValue.parent as View,
            variationRow, sessionValue.parent as View, patternValue.parent as View, intensiveSwitch)

        setContentView(ScrollView(this).apply {
            fitsSystemWindows = true
            setBackgroundColor(look.background)
            isVerticalScrollBarEnabled = false
            addView(screen)
        })
        // Fills every value, label and visibility once the whole tree is built.
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // The runOnUiThread wrapper means the service can call this from any thread without
        // touching views off the main thread.
        BreathService.listener = { runOnUiThread { refresh() } }
        // post runs the tick immediately, then it repeats every 10 s.
        clock.post(clockTick)
    }

    override fun onPause() {
        clock.removeCallbacks(clockTick)
        BreathService.listener = null
        super.onPause()
    }

    private fun startSession() {
        // From API 33 on, notifications need a runtime permission; the request is only shown, and
        // the session starts right after without waiting for the answer.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)

        // Ask to be exempt from battery optimization.
        val pm = getSystemService(PowerManager::class.java)
        // Opens the system prompt to exempt the app from battery optimization; any exception, for
        // example when no activity handles the intent, is ignored so the session still starts.
        if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
            try {
                startActivity(
                    Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                        .setData(Uri.parse("package:$packageName"))
                )
            } catch (e: Exception) { }
        }
        BreathService.start(this)
    }

    /**
     * Returns early when the picked settings equal the current ones, for example when the same
     * interval is chosen again, so nothing is saved or redrawn.
     */
    private fun update(next: Settings) {
        if (next == settings) return
        settings = next
        settings.save(this)
        refresh()
    }

    private fun refresh() {
        val running = BreathService.running
        // In intensive mode the variation row and its trailing divider are hidden together, so no
        // double line is left in the card.
        variationRow.visibility = if (settings.intensivePractise) View.GONE else View.VISIBLE
        (variationRow.tag as? View)?.visibility = variationRow.visibility
        intensiveNote.text = if (settings.intensivePractise)
            "A light tick every minute, and your vibration every ${settings.intervalMinutes} min."
        else
            "Adds a light tick every minute between reminders. Helpful when the mind wanders a lot."
        intervalValue.text = "${settings.intervalMinutes} min"
        variationValue.text = if (settings.variationMinutes == 0) "Exact" else "± ${settings.variationMinutes} min"
        sessionValue.text = if (settings.sessionMinutes == 0) "All day" else "${settings.sessionMinutes} min"
        beginValue.text = if (settings.starter) "Starter" else "Just the bell"
        starterNote.visibility = if (settings.starter) View.VISIBLE else View.GONE
        patternValue.text = settings.pattern.label
        // choiceRow also checks running on click, so a dialog cannot open while a session is
        // active.
        controls.forEach { it.isEnabled = !running; it.alpha = if (running) 0.45f else 1f }
        startButton.text = if (running) "Stop" else "Start"

        // The log is read from storage on every refresh, which means every 10 s while the screen
        // is visible.
        val log = PracticeStore.load(this)
        val today = LocalDate.now()
        val figures = log.stats(today)
        totalValue.text = PracticeLog.formatShort(figures.totalMinutes)
        todayValue.text = PracticeLog.formatShort(figures.todayMinutes)
        streakValue.text = if (figures.streak == 1) "1 day" else "${figures.streak} days"
        // With no minutes yet an intro is shown; otherwise the last message, dropped by
        // listOfNotNull when null, and the best streak go on separate lines.
        practiceNote.text = if (figures.totalMinutes == 0)
            "Your minutes and daily streak show here. A day counts once you've practised 5 minutes."
        else listOfNotNull(
            PracticeStore.lastMessage(this),
            "Best streak: ${figures.bestStreak} ${if (figures.bestStreak == 1) "day" else "days"}"
        ).joinToString("\n")

        circle.breathing = running
        // elapsedRealtime matches the service's elapsed-based end times and is not affected by
        // changes to the wall clock.
        val now = SystemClock.elapsedRealtime()
        // Checked in order: idle, then inside the starter window, then an end time of 0 meaning no
        // end, then minutes left. The count rounds up and adds one on exact minutes: 90,000 ms
        // gives 1 + 1 = 2 and 120,000 ms gives 2 + 1 = 3.
        circleText.text = when {
            !running -> if (isWatch) "" else "Breathe\nnaturally"
            now < BreathService.starterEndsAtElapsed -> "Count\nto 10"
            BreathService.endsAtElapsed == 0L -> "All day"
            else -> "${(BreathService.endsAtElapsed - now) / 60_000 + 1} min\nleft"
        }
    }

    /**
     * Adds a row with label, value and chevron to parent and returns the value view, whose parent
     * is the row, as onCreate relies on. selected is evaluated at click time so the dialog checks
     * the current setting.
     */
    private fun choiceRow(
        parent: LinearLayout, label: String, items: List<String>,
        selected: () -> Int, onPick: (Int) -> Unit
    ): TextView {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            val rpad = if (isWatch) look.dp(12) else look.dp(16)
            setPadding(look.dp(18), rpad, look.dp(18), rpad)
            look.tappable(this, 0, 22)
        }
        row.addView(look.body(label), LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val value = look.text("", if (isWatch) 14f else 16f, look.accent).apply {
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        row.addView(value)
        row.addView(look.text("›", if (isWatch) 16f else 20f, look.muted).apply {
            setPadding(look.dp(10), 0, 0, look.dp(2))
        })
        row.setOnClickListener {
            if (BreathService.running) return@setOnClickListener
            AlertDialog.Builder(this)
                .setTitle(label)
                .setSingleChoiceItems(items.toTypedArray(), selected().coerceAtLeast(0)) { dialog, which ->
                    onPick(which); dialog.dismiss()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
        parent.addView(row)
        return value
    }

    /**
     * Each call adds an equal-weight column, so the three figures split the width evenly; the
     * returned view receives the number.
     */
    private fun stat(parent: LinearLayout, label: String): TextView {
        val cell = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val value = look.title("", if (isWatch) 16f else 22f).apply { setTextColor(look.accent) }
        cell.addView(value)
        cell.addView(look.label(label))
        parent.addView(cell, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        return value
    }

    /**
     * A 1 dp line inset by 18 dp on both sides, matching the rows' horizontal padding.
     */
    private fun divider(parent: LinearLayout) {
        parent.addView(View(this).apply { setBackgroundColor(look.line) },
            LinearLayout.LayoutParams(-1, look.dp(1)).apply {
                leftMargin = look.dp(18); rightMargin = look.dp(18)
            })
    }

    /**
     * A height of 0 means WRAP_CONTENT, so a literal zero height cannot be asked for; width is
     * passed through as given.
     */
    private fun layout(width: Int, height: Int) =
        LinearLayout.LayoutParams(width, if (height == 0) LinearLayout.LayoutParams.WRAP_CONTENT else height)
}
