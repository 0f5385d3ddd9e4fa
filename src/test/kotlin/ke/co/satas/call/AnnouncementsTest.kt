/*
 * Checks that an announcement pushed over FCM and the server's own list both show on the
 * Announcements screen. It also checks that opening an unread item marks it read on the server and
 * that the main-screen badge counts what is still unread.
 */
package ke.co.satas.call

import androidx.test.ext.junit.runners.AndroidJUnit4
import ke.co.satas.call.data.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AnnouncementsTest {
    @get:Rule val app = AppRule()

    /**
     * single throws when the id is missing or appears more than once, so a malformed server list
     * fails the test here.
     */
    private fun readOnServer(id: Long) =
        runBlocking { ApiClient.get(app.context).getAnnouncements() }.body()!!.data.single { it.id == id }.read

    @Test
    fun pushedAndServerListedMarkRead() {
        app.saveSession(AMINA_PHONE)
        app.launch()
        app.awaitRoute("main")
        fcmPush("type" to "announcement", "announcement_id" to "40", "title" to "Free minutes this weekend", "body" to "On us")
        // Only the pushed announcement counts at this point, because the server's list has not
        // been loaded yet.
        app.waitUntil { app.badge("Announcements") == "1" }

        app.click("Announcements")
        app.awaitText("Lower rates to Tanzania")         // the server's list, merged with the pushed one
        assertTrue("Free minutes this weekend" in app.texts())

        app.click("Scheduled maintenance")              // unread on the server
        // waitUntil polls the server until announcement 2 reports as read.
        app.waitUntil { readOnServer(2) }
        app.click("Back")
        app.awaitRoute("main")
        app.waitUntil { app.badge("Announcements") == "2" }   // 40 and 3 still unread
    }
}
