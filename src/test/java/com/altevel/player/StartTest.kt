/*
 * Starts activities under Robolectric and reads their screens through Screen. One test checks the
 * pairing form against a local TestServer. The other checks that the donor activity shows its
 * title and is not drawn as a single flat fill.
 */
package com.altevel.player

import android.graphics.Bitmap
import android.graphics.Canvas
import com.dorsario.compatdonor.DonorActivity
import com.altevel.player.host.Screen
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainActivityShowsThePairingFormWithPairDisabledWhileTheCodeIsBlank() {
        // use closes the server even when an assertion throws.
        TestServer().use { server ->
            Fixture.store(server)
            val activity = Fixture.start().get()
            assertTrue(Screen.shows(activity, "Pairing code"))
            assertFalse(Screen.enabled(Screen.node(activity, "Pair")))
            // The value is a space plus 40 letters; a run of 32 is shown but not 33, so the field
            // caps its input, and the non-blank value enables Pair.
            Screen.type(activity, "Pairing code", " " + "A".repeat(40))
            assertTrue(Screen.shows(activity, "A".repeat(32)))
            assertFalse(Screen.shows(activity, "A".repeat(33)))
            assertTrue(Screen.enabled(Screen.node(activity, "Pair")))
            Fixture.finish()
        }
    }

    @Test
    fun donorActivityShowsItsScreen() {
        // Built directly, with no stored server or TestServer.
        val activity = Robolectric.buildActivity(DonorActivity::class.java).setup().get()
        Screen.pump(200)
        assertTrue(Screen.shows(activity, "Autumn"))
        // The text can be seen: the drawn activity is not one colour from edge to edge.
        val decor = activity.window.decorView
        // createBitmap needs a non-zero size, which setup and the 200 ms pump give the decor view.
        val drawing = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
        val pixels = IntArray(drawing.width * drawing.height).also { drawing.getPixels(it, 0, drawing.width, 0, 0, drawing.width, drawing.height) }
        // More than one distinct pixel value means something besides a single fill was drawn.
        assertTrue(pixels.distinct().size > 1)
    }
}
