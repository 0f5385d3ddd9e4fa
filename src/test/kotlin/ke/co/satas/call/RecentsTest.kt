package ke.co.satas.call

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ke.co.satas.call.data.DataStoreManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 12: call history on the Recents tab, with cost and result, and call back. */
@RunWith(AndroidJUnit4::class)
class RecentsTest {
    @get:Rule val app = AppRule()

    private fun at(iso: String) = DateTimeFormatter.ofPattern("dd MMM, HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(iso))

    @Test fun historyListsCallsWithResultAndCallsBack() {
        app.saveSession("254712345678")
        app.launch()
        app.awaitRoute("main")
        app.waitUntil { LinphoneManager.isRegistered() }
        app.click("Recents")
        app.awaitText("1m 48s · KES 6.00")
        assertTrue(app.texts().containsAll(listOf("254711222333", "200 OK · ${at("2025-06-01T02:44:00Z")}", "7m 36s · KES 24.00")))
        // Missed only: the inbound call from the UK that nobody answered.
        app.click("Missed only")
        app.awaitText("487 Cancelled · ${at("2025-05-25T21:23:00Z")}")
        assertTrue(app.texts().containsAll(listOf("447700900123", "Missed")))
        assertFalse(app.texts().contains("254711222333"))
        app.click("Call 447700900123")
        app.awaitRoute("incall/{number}")
        assertEquals("447700900123", LinphoneManager.core!!.calls.single().remoteAddress.username)
        app.waitUntil { runBlocking { DataStoreManager(app.context).lastDialled.first() } == "447700900123" }
    }
}
