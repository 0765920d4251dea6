/*
 * Exercises MainActivity's home screen through its views. It checks the texts each section shows,
 * the dark palette for a watch or night mode, and the circle tap playing the chosen Pattern. It
 * also checks settings rows whose dialog picks are saved and kept after a relaunch, and the
 * intensive switch hiding the variation row. Helpers read the scroll view's background colour,
 * treat a label's parent as its row, and click an item by text in the latest AlertDialog.
 */
package app.cymetec

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * The colour of the first ScrollView under the window is the palette's background.
     */
    private fun MainActivity.background() =
        ((window.decorView.all().first { it is ScrollView }).background as ColorDrawable).color

    /**
     * Rows take the clicks, so a row is found as the parent of its label.
     */
    private fun MainActivity.row(label: String) = withText(label).parent as View

    private fun pick(item: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val items = dialog.listView
        // Finds the item's position by its text and clicks it, which runs the dialog's item
        // handler as a tap would.
        items.performItemClick(null, (0 until items.count).first { items.getItemAtPosition(it) == item }, 0)
    }

    @Test
    fun homeScreenShowsEverySection() {
        val texts = launch().get().texts()
        for (shown in listOf("Breath Bell", "A soft vibration now and then, to bring you back to the breath.",
            "Breathe\nnaturally", "Start", "How to practise", "YOUR PRACTICE", "TOTAL", "TODAY", "STREAK", "0m",
            "0 days", "YOUR SESSION", "How to begin", "Starter", "Remind me every", "5 min", "Vary the timing", "Exact",
            "Session length", "20 min", "Vibration", "Swell", "Tap the circle to feel your vibration.",
            "Intensive Practise")) assertTrue(shown, shown in texts)
        // Long notes are matched by their start only.
        assertTrue(texts.any { it.startsWith("Your minutes and daily streak show here.") })
        assertTrue(texts.any { it.startsWith("Starter: for 3 minutes") })
        assertTrue(texts.any { it.startsWith("Adds a light tick every minute") })
    }

    @Test
    fun watchAndNightModeUseTheDarkPalette() {
        val light = launch().get()
        // The feature is set after the light activity was launched, so only later launches see a
        // watch.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_WATCH, true)
        val watch = launch().get()
        // On a watch, the subtitle and the circle's label are left out.
        assertFalse(watch.texts().any { it.startsWith("A soft vibration") })
        assertFalse("Breathe\nnaturally" in watch.texts())
        assertTrue(watch.withText("Breath Bell").textSize < light.withText("Breath Bell").textSize)
        assertEquals(0xFF111715.toInt(), watch.background())
        assertEquals(0xFFF5F3EE.toInt(), light.background())

        // The watch flag is cleared first so the dark background below comes from night mode
        // alone.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_WATCH, false)
        RuntimeEnvironment.setQualifiers("+night")
        val night = launch().get()
        assertEquals(0xFF111715.toInt(), night.background())
        // Night mode only changes colours; the phone layout, with its circle label, stays.
        assertTrue("Breathe\nnaturally" in night.texts())
    }

    @Test
    fun circleTapPlaysTheChosenPattern() {
        val activity = launch().get()
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        activity.row("Breathe\nnaturally").performClick()
        // With no amplitude control, Haptics plays the fallback timings of the default Swell.
        assertEquals(Pattern.SWELL.fallback.toList(), vibrator.pattern.toList())

        // Once amplitude control is on, the timings themselves play. The saved Hum takes effect in
        // the freshly launched activity.
        vibrator.setHasAmplitudeControl(true)
        Settings(pattern = Pattern.HUM).save(activity)
        val chosen = launch().get()
        chosen.row("Breathe\nnaturally").performClick()
        assertEquals(Pattern.HUM.timings.toList(), vibrator.pattern.toList())
    }

    @Test
    fun rowPickIsSavedShownAndKeptAfterARestart() {
        val activity = launch().get()
        activity.row("Session length").performClick()
        pick("All day")
        // "All day" is stored as a length of 0.
        assertEquals(0, Settings.load(activity).sessionMinutes)
        assertTrue("All day" in activity.texts())

        activity.row("Remind me every").performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Cancelling the dialog leaves the interval at its default of 5.
        assertEquals(5, Settings.load(activity).intervalMinutes)

        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        activity.row("Vibration").performClick()
        pick("Two taps")
        // Picking a vibration also plays it, so the choice can be felt at once.
        assertEquals(Pattern.TAPS.fallback.toList(), vibrator.pattern.toList())

        activity.row("How to begin").performClick()
        pick("Just the bell")
        // With "Just the bell", the starter note is removed from the screen.
        assertFalse(activity.texts().any { it.startsWith("Starter: for 3 minutes") })

        // A fresh launch reloads the saved Settings, so every pick made above shows again.
        val restarted = launch().get().texts()
        for (kept in listOf("All day", "Two taps", "Just the bell", "5 min")) assertTrue(kept, kept in restarted)
    }

    @Test
    fun intensivePractiseHidesTheVariationRowAndChangesTheNote() {
        val activity = launch().get()
        val variationRow = activity.row("Vary the timing")
        val card = variationRow.parent as ViewGroup
        // The divider is the view just after the row in its card, and it hides together with the
        // row.
        val divider = card.getChildAt(card.indexOfChild(variationRow) + 1)
        // The intensive toggle is the only Switch on the screen.
        activity.window.decorView.all().filterIsInstance<Switch>().single().performClick()

        assertTrue(Settings.load(activity).intensivePractise)
        assertEquals(View.GONE, variationRow.visibility)
        assertEquals(View.GONE, divider.visibility)
        // The note names the reminder interval, here still the default 5 min.
        assertTrue("A light tick every minute, and your vibration every 5 min." in activity.texts())
    }
}
