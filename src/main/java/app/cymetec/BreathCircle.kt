package app.cymetec

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.View
import kotlin.math.cos
import kotlin.math.min

/**
 * The breathing circle: an [accent] disc on an [accentSoft] halo. While [breathing] the disc grows
 * and shrinks over one slow breath; otherwise it rests at its middle size.
 */
class BreathCircle(context: Context, accent: Int, accentSoft: Int) : View(context) {
    private val disc = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent }
    private val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accentSoft }

    var breathing = false
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        val radius = min(width, height) / 2f
        // 0 at the empty lungs, 1 at the full ones, over one breath of BREATH_MS.
        val fullness = if (breathing)
            (1 - cos(2 * Math.PI * (SystemClock.uptimeMillis() % BREATH_MS) / BREATH_MS)).toFloat() / 2
        else 0.5f
        canvas.drawCircle(width / 2f, height / 2f, radius, halo)
        canvas.drawCircle(width / 2f, height / 2f, radius * (0.62f + 0.3f * fullness), disc)
        if (breathing) postInvalidateOnAnimation()
    }

    private companion object {
        const val BREATH_MS = 10_000L
    }
}
