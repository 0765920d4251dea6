package app.cymetec

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate

/**
 * Everything the app remembers about practice, in one SharedPreferences file.
 *
 * The diary is a set of "day:<ISO-date>" -> minutes entries, the last encouragement a single
 * message string (picked from the log after every session), and the date a question was last
 * posed.
 */
object PracticeStore {
    private const val DAY_PREFIX = "day:"
    private const val KEY_MESSAGE = "message"
    private const val KEY_QUESTION_DAY = "question_day"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("practice", Context.MODE_PRIVATE)

    /** The whole diary: a snapshot of every stored day (see [PracticeLog]). */
    fun load(context: Context): PracticeLog {
        val all = prefs(context).all
        // Only Int values under the "day:" prefix with a parseable ISO date are kept. Anything
        // else is skipped silently.
        val days = all.mapNotNull { (key, value) ->
            if (!key.startsWith(DAY_PREFIX) || value !is Int) return@mapNotNull null
            runCatching { LocalDate.parse(key.removePrefix(DAY_PREFIX)) to value }.getOrNull()
        }.toMap()
        return PracticeLog(days)
    }

    /**
     * Record one session of [minutes]: adds it to today's tally and picks the new message.
     * Returns the chosen phrase, or null when the session was too short to count.
     */
    fun record(context: Context, minutes: Int, today: LocalDate = LocalDate.now()): String? {
        // Sessions that are too short write nothing, not even the message.
        if (minutes < PracticeLog.MIN_SESSION_MINUTES) return null
        val p = prefs(context)
        // Stats include this session, so the message reflects the new total and streak.
        val log = load(context).plus(today, minutes)

        // Whether a question was already posed today.
        val askedToday = p.getString(KEY_QUESTION_DAY, null) == today.toString()
        val (message, isQuestion) = Encouragement.pick(log.stats(today), askedToday)

        // The first apply is Kotlin's scope function on the editor. The final apply() is the
        // SharedPreferences write, which is asynchronous. The stored day value is the new summed
        // total.
        p.edit()
            .putInt(DAY_PREFIX + today, log.minutesByDay[today] ?: minutes)
            .putString(KEY_MESSAGE, message)
            .apply { if (isQuestion) putString(KEY_QUESTION_DAY, today.toString()) }
            .apply()
        return message
    }

    /** The most recently chosen phrase. */
    fun lastMessage(context: Context): String? =
        prefs(context).getString(KEY_MESSAGE, null)
}
