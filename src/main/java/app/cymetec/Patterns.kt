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
