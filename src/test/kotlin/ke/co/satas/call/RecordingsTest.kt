/*
 * Opens Recordings from the profile tab and checks three things: the order of the list, one play
 * and stop cycle, and deleting the top row on both the backend and the screen. Playback goes
 * through BackendMediaPlayer, which fetches the audio URL from the backend.
 */
package ke.co.satas.call

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(shadows = [BackendMediaPlayer::class], qualifiers = "h2000dp")
class RecordingsTest {
    @get:Rule val app = AppRule()

    @Test
    fun listPlayDelete() {
        app.saveSession(AMINA_PHONE)
        app.launch()
        app.awaitRoute("main")
        app.click("Profile")
        app.click("Recordings")
        app.awaitRoute("recordings")
        // The last number in the newest-first list is awaited, so the whole list has loaded before
        // its order is read.
        app.awaitText("254733987654")
        val numbers = listOf("254711222333", "254798765432", "254733987654")
        assertEquals(numbers, app.texts().filter { it in numbers })    // newest first

        app.click("Play recording")
        app.awaitText("Stop playback")
        app.click("Stop playback")
        app.waitUntil { "Stop playback" !in app.texts() }

        app.click("Delete")                             // the newest, 301
        // Gson reads JSON numbers in a Map as Double, which is why the id is compared with 301.0.
        app.waitUntil { app.backend.recordings(AMINA_PHONE).none { it["id"] == 301.0 } }
        assertFalse("254711222333" in app.texts())
    }
}
