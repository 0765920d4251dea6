/*
 * Builds the app's text views and rounded, ripple-backed surfaces from a single palette. The
 * palette is chosen once, at construction: dark on a watch or when the system is in night mode,
 * light otherwise. Every text helper goes through text(), which sets the sans typeface, color and
 * size in sp; the other helpers then override the typeface, spacing or padding. pill() combines
 * text() with tappable(), which wraps rounded() in a ripple. styleWindow() paints the system bars
 * in the background color.
 */
package app.cymetec

import android.app.Activity
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView

/**
 * The app's look: serif headings, rounded surfaces, ripple feedback. Single source for colors
 * and building blocks so the screens stay consistent.
 */
class Look(private val activity: Activity, val isWatch: Boolean) {
    /**
     * Read once in the constructor, so a later night-mode change only shows in a newly created
     * Look.
     */
    val dark: Boolean = isWatch || (
        activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        ) == Configuration.UI_MODE_NIGHT_YES

    /**
     * Colors are ARGB Long literals converted with toInt(), because values from 0xFF000000 upward
     * do not fit a Kotlin Int literal.
     */
    val background = if (dark) 0xFF111715.toInt() else 0xFFF5F3EE.toInt()
    val card = if (dark) 0xFF1B2421.toInt() else 0xFFFFFFFF.toInt()
    val ink = if (dark) 0xFFE8EEEA.toInt() else 0xFF1F2B27.toInt()
    val muted = if (dark) 0xFF9AAAA3.toInt() else 0xFF6B7A74.toInt()
    val accent = if (dark) 0xFF8FC3B0.toInt() else 0xFF3E6B5C.toInt()
    val accentSoft = if (dark) 0xFF243630.toInt() else 0xFFE3EDE8.toInt()
    val onAccent = if (dark) 0xFF0E1513.toInt() else 0xFFFFFFFF.toInt()
    val line = if (dark) 0xFF26312D.toInt() else 0xFFECEAE4.toInt()

    private val serif = Typeface.create("serif", Typeface.NORMAL)
    private val sans = Typeface.create("sans-serif", Typeface.NORMAL)
    private val sansMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    /**
     * Truncates toward zero: at density 2.75, dp(1) gives 2, not 3.
     */
    fun dp(v: Int): Int = (v * activity.resources.displayMetrics.density).toInt()

    fun title(value: String, sp: Float): TextView = text(value, sp, ink).apply {
        typeface = serif
    }

    fun body(value: String, sp: Float = if (isWatch) 14f else 16f): TextView =
        text(value, sp, ink).apply { setLineSpacing(0f, 1.35f) }

    fun note(value: String, sp: Float = if (isWatch) 12f else 14f): TextView =
        text(value, sp, muted).apply { setLineSpacing(0f, 1.3f) }

    fun label(value: String): TextView = text(
        value.uppercase(), if (isWatch) 11f else 12f, muted
    ).apply { typeface = sansMedium; letterSpacing = 0.12f }

    fun strong(value: String, sp: Float = if (isWatch) 14f else 16f): TextView =
        text(value, sp, ink).apply { typeface = sansMedium }

    /**
     * Size is in scale-independent pixels, so it also follows the user's font-size setting.
     */
    fun text(value: String, sp: Float, color: Int): TextView = TextView(activity).apply {
        this.text = value
        typeface = sans
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
    }

    fun rounded(color: Int, radiusDp: Int, stroke: Int = 0): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radiusDp).toFloat()
            // The stroke argument is a color, not a width, and 0 means no border. The width is
            // always 1 dp.
            if (stroke != 0) setStroke(dp(1), stroke)
        }

    /** Rounded surface with a ripple - used for cards and pill buttons. */
    fun tappable(view: View, color: Int, radiusDp: Int) {
        // Masking the accent with 0x33FFFFFF keeps its RGB and cuts its alpha to 0x33, a faint
        // ripple. The opaque white third layer is only a mask that clips the ripple to the rounded
        // shape.
        view.background = RippleDrawable(
            ColorStateList.valueOf(accent and 0x33FFFFFF), rounded(color, radiusDp),
            rounded(0xFFFFFFFF.toInt(), radiusDp)
        )
        view.isClickable = true
        view.isFocusable = true
    }

    /** A wide pill button. Filled = accent fill + on-accent text; otherwise soft fill + accent text. */
    fun pill(value: String, filled: Boolean, sp: Float = if (isWatch) 15f else 17f): TextView =
        text(value, sp, if (filled) onAccent else accent).apply {
            typeface = sansMedium
            gravity = Gravity.CENTER
            val v = dp(if (isWatch) 10 else 16)
            setPadding(dp(20), v, dp(20), v)
            // A 999 dp radius is far beyond any pill's half-height, giving fully round ends.
            tappable(this, if (filled) accent else accentSoft, 999)
        }

    fun styleWindow() {
        activity.window.statusBarColor = background
        activity.window.navigationBarColor = background
        // In light mode this asks for dark status and navigation icons; the assignment replaces
        // any other systemUiVisibility flags.
        if (!dark) {
            @Suppress("DEPRECATION")
            activity.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
    }
}
