/*
 * Helpers for the view tests: a depth-first walk of the view tree, the texts of visible TextViews,
 * and the single TextView showing a given text.
 */
package app.cymetec

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Every view under this one, itself first. */
fun View.all(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

/**
 * Only the TextView's own visibility is checked, so a visible TextView inside a hidden parent is
 * still listed.
 */
fun Activity.texts(): List<String> =
    window.decorView.all().filterIsInstance<TextView>().filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

/** The TextView that shows [text]. */
fun Activity.withText(text: String): TextView =
    window.decorView.all().filterIsInstance<TextView>().single { it.text.toString() == text }
