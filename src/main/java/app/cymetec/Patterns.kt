package app.cymetec

// Short tick: a single 60 ms pulse at moderate amplitude.
private val TICK_TIMINGS = longArrayOf(0, 60)
/**
 * Pairs index by index with TICK_TIMINGS: 0 ms off at amplitude 0, then 60 ms on at 80 on the
 * 1–255 scale.
 */
private val TICK_AMPLITUDES = intArrayOf(0, 80)
// Shorter pulse without amplitudes.
private val TICK_FALLBACK = longArrayOf(0, 32)

/** Intensive practise's light tick, played between the reminders. */
fun Haptics.tick() = play(TICK_TIMINGS, TICK_AMPLITUDES, TICK_FALLBACK)

/**
 * The vibrations a reminder can use. Each is laid out as the tick is: timings (off, on, off, ...)
 * paired with amplitudes, and a fallback of timings alone for vibrators without amplitude control.
 * Stored by name (see Settings), so renaming an entry resets that choice to SWELL.
 */
enum class Pattern(
    val label: String,
    val timings: LongArray,
    val amplitudes: IntArray,
    val fallback: LongArray
) {
    SWELL("Swell", longArrayOf(0, 200, 200, 200, 200, 200), intArrayOf(0, 40, 90, 140, 90, 40),
        longArrayOf(0, 400)),
    TAPS("Two taps", longArrayOf(0, 80, 140, 80), intArrayOf(0, 120, 0, 120),
        longArrayOf(0, 50, 140, 50)),
    HUM("Long hum", longArrayOf(0, 900), intArrayOf(0, 60), longArrayOf(0, 500));

    companion object {
        /** The pattern stored under [name]; SWELL when nothing or an unknown name is stored. */
        fun fromName(name: String?): Pattern = entries.firstOrNull { it.name == name } ?: SWELL
    }
}
