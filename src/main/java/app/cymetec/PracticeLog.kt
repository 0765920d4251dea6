package app.cymetec

import java.time.LocalDate

/**
 * The practice diary, as a value: minutes recorded per day, with the statistics the app shows
 * calculated from it. They take "today" as a parameter.
 */
class PracticeLog(val minutesByDay: Map<LocalDate, Int>) {

    /**
     * Only days with at least [STREAK_DAY_MINUTES] minutes recorded count toward streaks.
     */
    private val LocalDate.countsAsPractice: Boolean
        get() = (minutesByDay[this] ?: 0) >= STREAK_DAY_MINUTES

    fun stats(today: LocalDate): Stats {
        // Current streak: counts from today - or from yesterday while today is still open.
        val anchor = if (today.countsAsPractice) today else today.minusDays(1)
        var streak = 0
        var day = anchor
        // Days missing from the map count as 0 minutes, so the loop stops at the first gap.
        while (day.countsAsPractice) {
            streak++
            day = day.minusDays(1)
        }

        var best = 0
        var run = 0
        var previous: LocalDate? = null
        // Works on sorted qualifying dates. For days 1, 2, 3 and 5, runs are 1, 2, 3, 1, so best
        // is 3.
        for (date in minutesByDay.keys.filter { it.countsAsPractice }.sorted()) {
            run = if (previous != null && previous.plusDays(1) == date) run + 1 else 1
            best = maxOf(best, run)
            previous = date
        }

        // practiceDays counts any day with minutes above 0, including days below the streak
        // threshold. An empty log gives all zeros.
        return Stats(
            totalMinutes = minutesByDay.values.sum(),
            todayMinutes = minutesByDay[today] ?: 0,
            streak = streak,
            bestStreak = best,
            practiceDays = minutesByDay.count { (_, minutes) -> minutes > 0 }
        )
    }

    /** A log with [minutes] added to [day]'s tally. */
    fun plus(day: LocalDate, minutes: Int): PracticeLog =
        PracticeLog(minutesByDay + (day to (minutesByDay[day] ?: 0) + minutes))

    data class Stats(
        val totalMinutes: Int,
        /** Minutes practiced today (0 if nothing yet). */
        val todayMinutes: Int,
        /** Consecutive practiced days ending today - or yesterday, if today is still open. */
        val streak: Int,
        val bestStreak: Int,
        val practiceDays: Int
    )

    companion object {
        /** Shortest session, in minutes, that gets recorded. */
        const val MIN_SESSION_MINUTES = 1

        /**
         * Minimum daily minutes for a day to count toward a streak.
         */
        const val STREAK_DAY_MINUTES = 5

        /** "25 min", "1 h", "1 h 15 min". */
        fun formatDuration(minutes: Int): String = when {
            // 75 gives "1 h 15 min" and 120 gives "2 h". Negative values fall into the first
            // branch.
            minutes < 60 -> "$minutes min"
            minutes % 60 == 0 -> "${minutes / 60} h"
            else -> "${minutes / 60} h ${minutes % 60} min"
        }

        /** "25m", "1h", "1h 15m" - compact form. */
        fun formatShort(minutes: Int): String = when {
            minutes < 60 -> "${minutes}m"
            minutes % 60 == 0 -> "${minutes / 60}h"
            else -> "${minutes / 60}h ${minutes % 60}m"
        }
    }
}
