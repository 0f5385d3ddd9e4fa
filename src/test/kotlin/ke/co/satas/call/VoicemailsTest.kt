/*
 * Tests the voicemail screen with MediaPlayer shadowed by BackendMediaPlayer, so playback succeeds
 * or fails on the backend's actual HTTP answer for the audio URL. One test plays, marks read and
 * deletes a voicemail, then goes back to check the unread badge and that the screen's only player
 * was released. The other deletes a voicemail on the backend after the list loaded, and checks
 * that the failed stream neither shows playback nor marks the item read.
 */
package ke.co.satas.call

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import ke.co.satas.call.data.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * MediaPlayer that streams from the backend stand-in: the URL is fetched with the headers the app
 * hands over, and the player prepares only when that answers 200, as a real stream would.
 */
@Implements(MediaPlayer::class)
class BackendMediaPlayer : ShadowMediaPlayer() {
    @Implementation
    override fun setDataSource(context: Context, uri: Uri, headers: MutableMap<String, String>?) {
        // The request runs synchronously with the app's own headers, so the backend sees the
        // bearer token: an item that is missing or unauthorised answers 404 or 401.
        val conn = URL(uri.toString()).openConnection() as HttpURLConnection
        headers?.forEach(conn::setRequestProperty)
        val code = conn.responseCode
        conn.disconnect()
        val ds = DataSource.toDataSource(context, uri, headers)
        // The outcome is registered for this data source before super.setDataSource, so the shadow
        // finds it. A 200 gets a 60 000 ms duration with no preparation delay; anything else makes
        // preparing fail.
        if (code == 200) addMediaInfo(ds, MediaInfo(60_000, 0)) else addException(ds, IOException("HTTP $code"))
        super.setDataSource(context, uri, headers)
    }
}

/** The text drawn right after [label] in the top bar: its badge count, if any. */
internal fun AppRule.badge(label: String): String? = texts().let { t -> t.getOrNull(t.indexOf(label) + 1) }

@RunWith(AndroidJUnit4::class)
@Config(shadows = [BackendMediaPlayer::class])
class VoicemailsTest {
    @get:Rule val app = AppRule()

    private fun isRead(id: Int) = app.backend.voicemails(AMINA_PHONE).single { it["id"] == id.toDouble() }["is_read"] == true

    @Test
    fun listPlayMarkReadDeleteAndBadge() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Records every player the app creates, so the last check can see that there was exactly
        // one and that it was released.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        app.saveSession(AMINA_PHONE)
        app.launch()
        app.awaitRoute("main")
        app.click("Voicemails")
        app.awaitText("447700900123")
        val callers = listOf("254722456789", "254770123456", "447700900123")
        assertEquals(callers, app.texts().filter { it in callers })    // newest first

        app.click("Play voicemail")                    // the newest, 201, unread
        app.awaitText("Stop playback")
        // Playing an unread voicemail marks it read on the backend, which is awaited there rather
        // than on the screen.
        app.waitUntil { isRead(201) }
        app.click("Stop playback")
        app.waitUntil { "Stop playback" !in app.texts() }

        app.click("Delete voicemail")
        app.waitUntil { app.backend.voicemails(AMINA_PHONE).none { it["id"] == 201.0 } }
        assertFalse("254722456789" in app.texts())

        app.click("Back")
        app.awaitRoute("main")
        app.waitUntil { app.badge("Voicemails") == "1" }   // 202 is still unread
        // One player in state END means the screen created a single player and released it on
        // leaving.
        assertEquals(listOf(ShadowMediaPlayer.State.END), players.map { it.state }) // the screen's player is released
    }

    @Test
    fun failedStreamIsNeitherPlayingNorRead() {
        app.saveSession(AMINA_PHONE)
        app.launch()
        app.awaitRoute("main")
        app.click("Voicemails")
        app.awaitText("447700900123")
        // Deleted elsewhere after the list loaded: its audio URL now answers 404.
        runBlocking { ApiClient.get(app.context).deleteVoicemail(201) }
        app.click("Play voicemail")
        // Checked right after the click, because the 404 makes preparing fail and no playback
        // control ever appears.
        assertFalse("Stop playback" in app.texts())
        app.click("Back")
        app.awaitRoute("main")
        app.waitUntil { app.badge("Voicemails") == "2" }   // 201 was not marked read
    }
}

internal const val AMINA_PHONE = "254712345678"
