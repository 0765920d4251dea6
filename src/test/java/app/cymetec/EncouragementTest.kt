/*
 * Checks Encouragement.pick branch by branch against PracticeLog figures built in memory, with
 * minutes listed from today backwards. It also checks through PracticeStore.record and
 * MainActivity that the chosen message is shown with the figures, and that a question comes at
 * most once a day.
 */
package app.cymetec

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class EncouragementTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Taken once per test, so every date in a diary counts back from the same day.
     */
    private val today = LocalDate.now()

    /** The figures of a diary whose minutes are given from today backwards. */
    private fun stats(vararg minutes: Int) =
        PracticeLog(minutes.withIndex().associate { (ago, m) -> today.minusDays(ago.toLong()) to m }).stats(today)

    @Test
    fun recordedSessionShowsItsMessageUnderTheFigures() {
        // record returns the chosen message. A first day of 12 minutes passes the 5-minute bar
        // with a streak of 1, so a question is chosen. 12 shows twice because it is both the total
        // and today's minutes.
        val message = PracticeStore.record(app, 12)
        val texts = Robolectric.buildActivity(MainActivity::class.java).setup().get().texts()
        assertEquals(2, texts.count { it == "12m" })
        assertTrue("1 day" in texts)
        assertTrue("$message\nBest streak: 1 day" in texts)
    }

    @Test
    fun aQuestionIsAskedAtMostOnceADay() {
        // The second record on the same day finds the question already asked and falls through to
        // a statement. Two days later is a new day, so a question comes again.
        assertTrue(PracticeStore.record(app, 6, today)!!.endsWith("?"))
        assertFalse(PracticeStore.record(app, 6, today)!!.endsWith("?"))
        assertTrue(PracticeStore.record(app, 6, today.plusDays(2))!!.endsWith("?"))
    }

    @Test
    fun pickFollowsTheDayAndStreakRules() {
        // One day of 3 minutes is under the 5-minute bar on the only practice day.
        assertEquals("Your first practice. Come back to the breath whenever you remember." to false,
            Encouragement.pick(stats(3), askedToday = false))
        // Today has 3 minutes, so 5 - 3 leaves "2 min" more.
        assertEquals("2 min more today, and the day counts." to false, Encouragement.pick(stats(3, 10), false))
        assertEquals("3 days in a row, your longest streak yet." to false, Encouragement.pick(stats(5, 5, 5), false))
        // The streak is 2 while the best is 3, so the longest-streak line is skipped and the
        // question is reached.
        assertTrue(Encouragement.pick(stats(5, 5, 0, 5, 5, 5), askedToday = false).second)
        assertEquals("2 days in a row. Keep coming back." to false, Encouragement.pick(stats(5, 5, 0, 5, 5, 5), true))
        // The streak is 1 because of yesterday's 0, and the total is 5 + 60 = 65 minutes, shown as
        // "1 h 5 min".
        assertEquals("Today counts. 1 h 5 min of practice so far." to false, Encouragement.pick(stats(5, 0, 60), true))
        // The question is picked by totalMinutes modulo the question count (16 % 3 = 1), never by
        // chance, so the same figures give the same pair.
        assertEquals(Encouragement.pick(stats(7, 9), false), Encouragement.pick(stats(7, 9), false))
    }

    @Test
    fun streaksCountDaysFromFiveMinutes() {
        // Yesterday's 4 minutes fall under the bar and break the streak, yet every day with any
        // minutes counts toward practiceDays.
        assertEquals(PracticeLog.Stats(totalMinutes = 14, todayMinutes = 5, streak = 1, bestStreak = 1, practiceDays = 3),
            stats(5, 4, 5))
        // A today of 0 does not end the streak; the two earlier days still count as 2.
        assertEquals(2, stats(0, 5, 5).streak)
        assertEquals(3, stats(5, 5, 0, 5, 5, 5).bestStreak)
    }
}
