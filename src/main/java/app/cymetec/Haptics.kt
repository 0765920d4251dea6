package app.cymetec

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/** Plays the app's vibrations on the device's vibrator. */
class Haptics(context: Context) {
    private val vibrator = context.getSystemService(Vibrator::class.java)!!

    fun play(pattern: Pattern) = play(pattern.timings, pattern.amplitudes, pattern.fallback)

    /** Amplitudes where the vibrator can vary its strength, otherwise the plain [fallback] timings. */
    fun play(timings: LongArray, amplitudes: IntArray, fallback: LongArray) {
        vibrator.vibrate(
            if (vibrator.hasAmplitudeControl()) VibrationEffect.createWaveform(timings, amplitudes, -1)
            else VibrationEffect.createWaveform(fallback, -1)
        )
    }
}
