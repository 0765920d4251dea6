/*
 * Holds the bell, session and practice options in an immutable data class and persists them in a
 * private shared-preferences file. save writes every field, and load reads each one back, falling
 * back to the constructor defaults for missing keys. The pattern is stored by its enum name and
 * rebuilt with Pattern.fromName, which receives null when nothing was saved.
 */
package app.cymetec

import android.content.Context
import android.content.SharedPreferences

/**
 * User-configurable settings: bell timing, session length, the breath pattern
 * and the practice options, persisted in shared preferences.
 */
data class Settings(
    /** Minutes between bells. */
    val intervalMinutes: Int = 5,
    /** Variation around the interval, in minutes. */
    val variationMinutes: Int = 0,
    /** Length of the session in minutes. */
    val sessionMinutes: Int = 20,
    val pattern: Pattern = Pattern.SWELL,
    val intensivePractise: Boolean = false,
    val starter: Boolean = true
) {
    fun save(context: Context) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after save sees the new values.
        prefs(context).edit()
            .putInt(KEY_INTERVAL, intervalMinutes)
            .putInt(KEY_VARIATION, variationMinutes)
            .putInt(KEY_SESSION, sessionMinutes)
            .putString(KEY_PATTERN, pattern.name)
            .putBoolean(KEY_INTENSIVE, intensivePractise)
            .putBoolean(KEY_STARTER, starter)
            .apply()
    }

    companion object {
        private const val KEY_INTENSIVE = "intensive"
        private const val KEY_INTERVAL = "interval"
        private const val KEY_PATTERN = "pattern"
        private const val KEY_SESSION = "session"
        private const val KEY_STARTER = "starter"
        private const val KEY_VARIATION = "variation"

        /**
         * load does not check saved values against these choice lists.
         */
        val INTERVAL_CHOICES = listOf(1, 2, 3, 4, 5, 7, 10, 15, 20, 30, 45, 60)
        val VARIATION_CHOICES = listOf(0, 1, 2, 3)
        val SESSION_CHOICES = listOf(10, 15, 20, 30, 45, 60, 90, 120, 0)

        fun load(context: Context): Settings {
            val p = prefs(context)
            // A default instance supplies the fallbacks, so with no "session" key sessionMinutes
            // comes back as 20.
            val d = Settings()
            return Settings(
                intervalMinutes = p.getInt(KEY_INTERVAL, d.intervalMinutes),
                variationMinutes = p.getInt(KEY_VARIATION, d.variationMinutes),
                sessionMinutes = p.getInt(KEY_SESSION, d.sessionMinutes),
                pattern = Pattern.fromName(p.getString(KEY_PATTERN, null)),
                intensivePractise = p.getBoolean(KEY_INTENSIVE, d.intensivePractise),
                starter = p.getBoolean(KEY_STARTER, d.starter)
            )
        }

        /**
         * Renaming this file or any key makes load return defaults for settings saved earlier.
         */
        private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences("cymetec", Context.MODE_PRIVATE)
    }
}
