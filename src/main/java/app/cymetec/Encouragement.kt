package app.cymetec

import app.cymetec.PracticeLog.Companion.STREAK_DAY_MINUTES
import app.cymetec.PracticeLog.Companion.formatDuration

/**
 * The line shown under the practice figures after a session. The same figures always give the
 * same line; a question is asked only when none was asked today.
 */
object Encouragement {
    private val QUESTIONS = listOf(
        "What pulled you away most often today?",
        "Where did you feel the breath most clearly?",
        "What was it like to begin again at one?"
    )

    /** The message for [stats], which include the session just recorded, and whether it is a question. */
    fun pick(stats: PracticeLog.Stats, askedToday: Boolean): Pair<String, Boolean> = when {
        stats.practiceDays == 1 && stats.todayMinutes < STREAK_DAY_MINUTES ->
            "Your first practice. Come back to the breath whenever you remember." to false
        stats.todayMinutes < STREAK_DAY_MINUTES ->
            "${formatDuration(STREAK_DAY_MINUTES - stats.todayMinutes)} more today, and the day counts." to false
        stats.streak > 1 && stats.streak == stats.bestStreak ->
            "${stats.streak} days in a row, your longest streak yet." to false
        !askedToday -> QUESTIONS[stats.totalMinutes % QUESTIONS.size] to true
        stats.streak > 1 -> "${stats.streak} days in a row. Keep coming back." to false
        else -> "Today counts. ${formatDuration(stats.totalMinutes)} of practice so far." to false
    }
}
