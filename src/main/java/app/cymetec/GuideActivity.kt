/*
 * Builds a scrolling column with a title, a "Listen" pill and three headed passages on counting,
 * labelling and the pauses, with padding and title size chosen by whether the device reports the
 * watch feature. The pill drives one MediaPlayer over the raw guide recording. The player is
 * created on the first tap, reused for every later tap so that a pause resumes where it stopped,
 * and released when the activity is destroyed.
 */
package app.cymetec

import android.app.Activity
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.cymetec.shared.R

/** How to practise: counting, labelling and the pauses, to read or to listen to. */
class GuideActivity : Activity() {
    private lateinit var look: Look
    private lateinit var listen: TextView
    /**
     * Stays null until the first tap on the pill. After that the same player is kept, so toggling
     * never restarts the recording from the beginning.
     */
    private var player: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The watch flag passed here is what look.isWatch reports below. It sets 20 dp side
        // padding and a 20f title on a watch, against 24 dp and 28f otherwise.
        look = Look(this, packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH))
        look.styleWindow()

        val screen = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val pad = if (look.isWatch) look.dp(20) else look.dp(24)
        screen.setPadding(pad, look.dp(32), pad, look.dp(36))
        screen.addView(look.title("How to practise", if (look.isWatch) 20f else 28f))

        listen = look.pill("Listen", filled = true).apply { setOnClickListener { toggle() } }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the pill spans the column's width at its
        // own height.
        screen.addView(listen, LinearLayout.LayoutParams(-1, -2).apply { topMargin = look.dp(20) })

        for ((heading, text) in listOf(
            "Counting" to "Breathe naturally and count each breath: in and out is one. " +
                "Count up to ten, then begin again from one. When you lose count, simply start again.",
            "Labelling" to "When the mind wanders, notice what took it away and name it softly: " +
                "thinking, planning, hearing, remembering. Then come back to the breath.",
            "The pauses" to "After each out-breath there is a small rest before the next breath comes. " +
                "Let it be there, without hurrying it."
        )) {
            // Each heading gets 28 dp above it, to part it from the previous passage, and 6 dp
            // below it.
            screen.addView(look.label(heading).apply { setPadding(0, look.dp(28), 0, look.dp(6)) })
            screen.addView(look.body(text))
        }

        setContentView(ScrollView(this).apply {
            // Lets the scroll view take the system bar insets as padding, so the column is not
            // drawn under the bars.
            fitsSystemWindows = true
            setBackgroundColor(look.background)
            addView(screen)
        })
    }

    /** Plays the spoken guide, or pauses it where it is; the pill's word follows. */
    private fun toggle() {
        // The completion listener resets the pill's word, because a recording that plays to its
        // end stops without any tap.
        val player = player ?: MediaPlayer.create(this, R.raw.guide).also {
            it.setOnCompletionListener { listen.text = "Listen" }
            player = it
        }
        if (player.isPlaying) player.pause() else player.start()
        // isPlaying is read after the start or pause, so the word follows the new state. If it was
        // playing, pause() makes isPlaying false and the pill reads "Listen".
        listen.text = if (player.isPlaying) "Pause" else "Listen"
    }

    override fun onDestroy() {
        // Frees the player if one was created; nothing is done if the pill was never tapped.
        player?.release()
        super.onDestroy()
    }
}
