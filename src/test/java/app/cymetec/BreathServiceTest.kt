/*
 * Runs BreathService under Robolectric on the paused main looper, so that every reminder, tick and
 * stop fires only as the test advances the clock. Each session saves Settings first, starts the
 * service through its controller, and keeps the shadow vibrator. runUntil advances time to an
 * offset from the recorded start, and at() reports a pattern only if it starts exactly on a given
 * minute. The cases cover the Start and Stop button, the starter and the interval, random
 * variation, intensive ticks, and timed and all-day lengths with the minutes they record.
 */
package app.cymetec

import android.Manifest
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.view.View
import app.cymetec.shared.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVibrator
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class BreathServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Idling this shadow moves the fake clock forward and runs every handler task posted by the
     * service whose time has come.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    private lateinit var vibrator: ShadowVibrator
    private var startedAt = 0L

    /** No screen from an earlier test listens: the sessions below run without one. */
    @Before
    fun noScreen() {
        // listener lives in BreathService's companion, so it outlives each test. Without this
        // reset, a lambda left by an earlier test's activity would still be invoked by these
        // sessions.
        BreathService.listener = null
    }

    /** Starts a session with [settings] as the host would, returning its controller. */
    private fun session(settings: Settings) = settings.save(app).let {
        // Taken just before startCommand, so offsets given to runUntil line up with the delays the
        // service posts.
        startedAt = SystemClock.uptimeMillis()
        Robolectric.buildService(BreathService::class.java).create().startCommand(0, 1)
            .also { vibrator = shadowOf(it.get().getSystemService(Vibrator::class.java)) }
    }

    /** Lets the session run until [ms] after its start. */
    private fun runUntil(ms: Long) = looper.idleFor(Duration.ofMillis(startedAt + ms - SystemClock.uptimeMillis()))

    /** The pattern that starts to play just at [minute] of the session, else null. */
    private fun at(minute: Int): List<Long>? {
        // The vibrator must be idle 1 ms before the minute and vibrating on it, so a vibration
        // already under way is not counted. With a 3-minute starter, at(3) checks 179 999 ms and
        // then 180 000 ms.
        runUntil(minute * 60_000L - 1)
        val before = vibrator.isVibrating
        runUntil(minute * 60_000L)
        return if (!before && vibrator.isVibrating) vibrator.pattern.toList() else null
    }

    @Test
    fun startAndStopThroughTheButton() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = screen.get()
        activity.withText("Start").performClick()

        // A Start click asks for the notification permission and opens the battery-optimisation
        // request before it starts the service. Robolectric only records the started service, so
        // the test builds the service from that intent itself.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(app).nextStartedActivity.action)
        val started = shadowOf(app).nextStartedService
        assertEquals(BreathService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(BreathService::class.java, started).create().startCommand(0, 1)
        assertTrue(BreathService.running)
        val icon = shadowOf(service.get()).lastForegroundNotification.smallIcon
        assertEquals(R.drawable.ic_breath, icon.resId)
        assertNotNull(icon.loadDrawable(app))
        assertTrue("Stop" in activity.texts())
        assertTrue("Count\nto 10" in activity.texts())
        val row = activity.withText("Session length").parent as View
        // While a session runs, the length row is dimmed to 0.45 alpha and a click on it opens no
        // dialog.
        assertEquals(0.45f, row.alpha)
        row.performClick()
        assertNull(ShadowDialog.getLatestDialog())

        // 190 s is past the 3-minute starter. 20 minutes minus 3 min 10 s leaves 16 min 50 s,
        // which the screen shows as "17 min\nleft".
        looper.idleFor(Duration.ofSeconds(190))
        assertTrue("17 min\nleft" in activity.texts())
        activity.withText("Stop").performClick()
        assertEquals(BreathService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // stopService is only recorded, so destroy() runs onDestroy itself. It records 190 000 /
        // 60 000 = 3 whole minutes, which the screen shows as "3m".
        service.destroy()

        assertFalse(BreathService.running)
        assertTrue("Start" in activity.texts())
        assertEquals(3, PracticeStore.load(app).stats(LocalDate.now()).totalMinutes)
        assertTrue("3m" in activity.texts())
    }

    @Test
    fun starterEndsWithTheVibrationThenRemindersFollowTheInterval() {
        // The starter ends at minute 3 with the chosen pattern, then reminders come every 4
        // minutes, at 7 and 11. These exact times need the default variation to add no shift. The
        // shadow vibrator has no amplitude control here, so the fallback timings are what play.
        val service = session(Settings(intervalMinutes = 4, pattern = Pattern.TAPS))
        val taps = Pattern.TAPS.fallback.toList()
        assertEquals(listOf(taps, taps, taps), listOf(at(3), at(7), at(11)))
        service.destroy()
    }

    @Test
    fun reminderWaitsStayWithinTheVariationAndNeverUnderAMinute() {
        for (interval in listOf(5, 1)) {
            // With interval 1 and variation 3, the raw wait runs from -2 to +4 minutes. The
            // service's floor of one minute clamps it, which is why the lower bound below is
            // maxOf(1, interval - 3).
            val service = session(Settings(intervalMinutes = interval, variationMinutes = 3, starter = false, sessionMinutes = 0))
            var last = startedAt
            val waits = (1..20).map {
                // No starter, no end and no ticks are posted, so the next scheduled task is always
                // the next reminder. Idling one second past it runs that reminder, which posts the
                // one after.
                val next = looper.nextScheduledTaskTime.toMillis()
                looper.idleFor(Duration.ofMillis(next - SystemClock.uptimeMillis() + 1000))
                (next - last).also { last = next }
            }
            // Both ends are inclusive, matching the service's draw up to variationMs + 1
            // exclusive.
            assertTrue(waits.toString(), waits.all { it in maxOf(1, interval - 3) * 60_000L..(interval + 3) * 60_000L })
            // Twenty waits that are all the same would mean the timing never varies.
            assertTrue(waits.toString(), waits.distinct().size > 1)
            service.destroy()
        }
    }

    @Test
    fun intensivePractiseTicksEveryMinuteAndKeepsTheIntervalExact() {
        // Intensive practice drops the variation, so the bell is exactly every 3 minutes. Ticks
        // fall at minutes 1 and 2, the bell at 3, then again at 4, 5 and 6. The default pattern is
        // Swell.
        val service = session(Settings(intervalMinutes = 3, variationMinutes = 3, starter = false, intensivePractise = true))
        val tick = listOf(0L, 32L)
        val bell = Pattern.SWELL.fallback.toList()
        assertEquals(listOf(tick, tick, bell, tick, tick, bell), (1..6).map { at(it) })
        service.destroy()
    }

    @Test
    fun sessionStopsAtItsLengthAndRecordsTheMinutes() {
        val timed = session(Settings(sessionMinutes = 10))
        // The 3-minute starter is counted inside the 10-minute length, so 10 - 3 leaves 7 minutes
        // after it.
        assertEquals(7 * 60_000L, BreathService.endsAtElapsed - BreathService.starterEndsAtElapsed)
        runUntil(10 * 60_000L - 1)
        assertFalse(shadowOf(timed.get()).isStoppedBySelf)
        runUntil(10 * 60_000L)
        // Only the stopSelf posted at exactly the length ends the session; 1 ms earlier it is
        // still running.
        assertTrue(shadowOf(timed.get()).isStoppedBySelf)
        timed.destroy()
        assertEquals(10, PracticeStore.load(app).stats(LocalDate.now()).todayMinutes)

        // A length of 0 posts no stop, so the session is still running after 12 hours. Destroying
        // it adds 720 minutes to today's total.
        val allDay = session(Settings(sessionMinutes = 0))
        assertEquals(0L, BreathService.endsAtElapsed)
        looper.idleFor(Duration.ofHours(12))
        assertFalse(shadowOf(allDay.get()).isStoppedBySelf)
        allDay.destroy()
        assertEquals(10 + 12 * 60, PracticeStore.load(app).stats(LocalDate.now()).todayMinutes)

        // 59 s divides down to 0 whole minutes, so today's total stays the same.
        session(Settings()).apply { looper.idleFor(Duration.ofSeconds(59)) }.destroy()
        assertEquals(10 + 12 * 60, PracticeStore.load(app).stats(LocalDate.now()).todayMinutes)
    }
}
