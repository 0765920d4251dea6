/*
 * Opens the guide from the home screen's row, then runs GuideActivity with Robolectric's shadow
 * MediaPlayer. It checks the headings and the counting text, that the pill starts, pauses and
 * resumes the player, and that destroying the activity releases it.
 */
package app.cymetec

import android.view.View
import app.cymetec.shared.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State

@RunWith(RobolectricTestRunner::class)
class GuideActivityTest {
    @Test
    fun guideOpensFromTheHomeScreenAndPlaysTheRecording() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (home.withText("How to practise").parent.parent as View).performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(GuideActivity::class.java.name, intent.component!!.className)

        // The shadow player never reads the file, so the recording is checked separately to be
        // non-empty.
        assertTrue(home.resources.openRawResourceFd(R.raw.guide).length > 0)
        // Gives every data source 3000 ms of duration and no preparation delay, so
        // MediaPlayer.create succeeds under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        lateinit var player: ShadowMediaPlayer
        // Captures the shadow of the player the activity creates on its first tap.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        val guide = Robolectric.buildActivity(GuideActivity::class.java, intent).setup()
        val texts = guide.get().texts()
        // The headings show in capitals, though the activity passes them in title case.
        for (part in listOf("COUNTING", "LABELLING", "THE PAUSES")) assertTrue(part, part in texts)
        assertTrue(texts.any { it.contains("Count up to ten, then begin again from one.") })

        guide.get().withText("Listen").performClick()
        assertEquals(State.STARTED, player.state)
        // After the first tap the pill reads "Pause", so it is found by that word.
        guide.get().withText("Pause").performClick()
        assertEquals(State.PAUSED, player.state)
        guide.get().withText("Listen").performClick()
        assertEquals(State.STARTED, player.state)
        guide.destroy()
        // END is the state reached after release() in onDestroy.
        assertEquals(State.END, player.state)
    }
}
