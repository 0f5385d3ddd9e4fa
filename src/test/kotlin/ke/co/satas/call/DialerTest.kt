/*
 * Covers the Keypad, Contacts and Recents tabs: number entry and formatting, rate lookup, the
 * balance and plan checks made before a call, device contacts, and call history with call-back.
 * The extension functions at the end serve all three classes. start signs in and waits for
 * registration, press and longPress find keypad keys through semantics, invoke their actions and
 * advance the main looper by 50 ms, and setBalance sets an account's balance through reflection on
 * the backend object's private fields.
 */
package ke.co.satas.call

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ke.co.satas.call.backend.BackendStandIn
import ke.co.satas.call.data.DataStoreManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Dial and call, and the balance, on the Keypad tab. */
@RunWith(AndroidJUnit4::class)
class DialerTest {
    @get:Rule val app = AppRule()

    @Test fun kenyanNumberWithBalancePlacesCall() {
        app.start("254712345678")
        app.awaitText("KSh 250")
        // Long-pressing 0 enters the plus sign, which is why the display reads +254 771 234 567
        // although only digits are pressed.
        app.longPress("0")
        app.press("254771234567")
        app.awaitText("+254 771 234 567")
        // Longest prefix of the rate card: 25477 (Telkom, 4.0) beats 2547 (Safaricom, 3.0).
        app.awaitText("KSh 4.0/min")
        app.awaitText("Telkom Kenya")
        app.click("Call")
        app.awaitRoute("incall/{number}")
        // The SIP username keeps the plus that the long press added.
        assertEquals("+254771234567", LinphoneManager.core!!.calls.single().remoteAddress.username)
        assertEquals("+254771234567", app.lastDialled())
    }

    @Test fun emptyUnsupportedAndUnaffordableNumbersAreRefused() {
        // The balance is set before start so that the first fetch already shows it. 3.4 then
        // appears as KSh 3, in whole shillings.
        app.backend.setBalance("254733111222", 3.4)
        app.start("254733111222")
        app.awaitText("KSh 3")
        app.click("Call")
        // An empty field is refused before any rate or balance check.
        app.awaitText("Enter a number")
        // Country code 49 has no rate-card entry, so it is labelled International and refused on
        // Call.
        app.press("4930123456")
        app.awaitText("International")
        app.click("Call")
        app.awaitText("Calls to this country aren't available yet.")
        // Ten deletes clear the ten digits entered.
        repeat(10) { app.click("Delete") }
        // 3.4 KES covers a minute to Safaricom (3.0) but not to Airtel (3.5).
        app.press("0733987654")
        app.awaitText("KSh 3.5/min")
        app.click("Call")
        app.awaitText("Not enough balance. Top up to call.")
        // A refused call leaves the route unchanged, places nothing in the core and saves no
        // last-dialled number.
        assertEquals("main", app.route())
        assertTrue(LinphoneManager.core!!.calls.isEmpty())
        assertNull(app.lastDialled())
    }

    @Test fun serviceCodeSkipsBalanceCheckAndIsNotSaved() {
        // A zero balance would block an ordinary number, which shows that service codes bypass the
        // balance check.
        app.backend.setBalance("254733111222", 0.0)
        app.start("254733111222")
        app.press("*144#")
        app.click("Call")
        app.awaitRoute("incall/{number}")
        assertEquals("*144#", LinphoneManager.core!!.calls.single().remoteAddress.username)
        // The in-call screen shows the whole code: the '#' survives the route.
        app.waitUntil { app.texts().let { "*144#" in it && "*144" !in it } }
        // Service codes are never saved as the last-dialled number.
        assertNull(app.lastDialled())
    }

    /** A recent chip (tall screens only) picks the number that Call then redials from an empty field. */
    @Config(qualifiers = "h800dp")
    @Test fun recentChipThenCallRedialsIt() {
        app.start("254712345678")
        app.awaitText("RECENT")
        // The chip shows the number unformatted, and Call dials exactly that, without a plus.
        app.click("254798765432")
        app.click("Call")
        app.awaitRoute("incall/{number}")
        assertEquals("254798765432", LinphoneManager.core!!.calls.single().remoteAddress.username)
    }

    @Test fun lowKenyanBalanceShowsNoteThatOpensWallet() {
        app.start("254733111222")
        app.awaitText("KSh 40")
        // The low-balance banner itself is the tap target that opens the wallet.
        app.click("⚠️ Low balance — calls will be blocked. Tap to top up.")
        app.awaitRoute("wallet")
    }

    @Test fun diasporaBalanceInUsdAndKenyaOnlyPlan() {
        // A US account sees its balance in dollars, with an approximate KES amount beside it.
        app.start("14155550100")
        app.awaitText("\$10.00")
        app.awaitText("≈KES 1290")
        app.press("4930123456")
        app.awaitText("International")
        app.click("Call")
        // The same German number is refused with the plan message, not with the
        // country-unavailable message a Kenyan account gets.
        app.awaitText("Your plan covers calls to Kenyan numbers only.")
    }
}

/** Device contacts on the Contacts tab; picking one fills the dialer. */
@RunWith(AndroidJUnit4::class)
class ContactsTest {
    @get:Rule val app = AppRule()

    /** The device's contacts provider: two people, one saved twice in different formats. */
    class DeviceContacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply {
                addRow(arrayOf("Jane Wambui", "+254 722-000-333"))
                addRow(arrayOf("Jane Wambui", "+254722000333"))
                addRow(arrayOf("Otieno Ouma", "(0733) 987 654"))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test fun deviceContactsListAndFillTheDialer() {
        // Registering under the contacts authority makes ContentResolver queries for phone data
        // reach DeviceContacts.
        Robolectric.setupContentProvider(DeviceContacts::class.java, "com.android.contacts")
        app.start("254712345678")
        // Without READ_CONTACTS the list stays empty.
        app.click("Contacts")
        app.awaitText("No contacts")
        // After the permission is granted, the tab is left and reopened so it queries again.
        shadowOf(app.context as Application).grantPermissions(Manifest.permission.READ_CONTACTS)
        app.click("Recents")
        app.click("Contacts")
        app.awaitText("Otieno Ouma")
        assertTrue(app.texts().containsAll(listOf("+254722000333", "0733987654")))
        // Both formats normalise to +254722000333 and show once. "(0733) 987 654" loses its
        // punctuation to become 0733987654.
        assertEquals(1, app.texts().count { it == "Jane Wambui" })
        app.click("Otieno Ouma")
        // Picking a contact fills the dialer in spaced local form and shows the contact's name and
        // operator.
        app.awaitText("0733 987 654")
        assertTrue(app.texts().containsAll(listOf("Otieno Ouma", "Airtel Kenya")))
    }
}

/** Call history on the Recents tab, with cost and result, and call back. */
@RunWith(AndroidJUnit4::class)
class RecentsTest {
    @get:Rule val app = AppRule()

    /**
     * Formats an instant as the Recents rows do, in the system zone, so the expected strings hold
     * in any time zone.
     */
    private fun at(iso: String) = DateTimeFormatter.ofPattern("dd MMM, HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(iso))

    @Test fun historyListsCallsWithResultAndCallsBack() {
        app.start("254712345678")
        app.click("Recents")
        app.awaitText("1m 48s · KES 6.00")
        assertTrue(app.texts().containsAll(listOf("254711222333", "200 OK · ${at("2025-06-01T02:44:00Z")}", "7m 36s · KES 24.00")))
        // Missed only: the inbound call from the UK that nobody answered.
        app.click("Missed only")
        app.awaitText("487 Cancelled · ${at("2025-05-25T21:23:00Z")}")
        assertTrue(app.texts().containsAll(listOf("447700900123", "Missed")))
        // Missed only hides the answered call.
        assertFalse(app.texts().contains("254711222333"))
        // Each row's call button is labelled with its number, so this redials the missed caller.
        app.click("Call 447700900123")
        app.awaitRoute("incall/{number}")
        assertEquals("447700900123", LinphoneManager.core!!.calls.single().remoteAddress.username)
        // The last-dialled number is saved after the call starts, so it is polled.
        app.waitUntil { app.lastDialled() == "447700900123" }
    }
}

/**
 * Saves a signed-in session for the account, launches the app and waits until main is showing and
 * SIP is registered.
 */
private fun AppRule.start(account: String) {
    saveSession(account)
    launch()
    awaitRoute("main")
    waitUntil { LinphoneManager.isRegistered() }
}

/**
 * Reads the current stored value once; null means nothing was saved.
 */
private fun AppRule.lastDialled(): String? = runBlocking { DataStoreManager(context).lastDialled.first() }

/** Presses keypad keys: the clickable nodes whose first text is the key (the number display shows digits too). */
private fun AppRule.press(keys: String) = keys.forEach { perform(key(it.toString()).config[SemanticsActions.OnClick]) }

/**
 * Uses the key's OnLongClick action instead of OnClick, for keys with a second meaning.
 */
private fun AppRule.longPress(key: String) = perform(key(key).config[SemanticsActions.OnLongClick])

/**
 * Climbs from the Keypad tab node to its semantics root, then searches the whole tree depth first.
 * It returns the first clickable node whose first text equals the key, and throws if none matches.
 */
private fun AppRule.key(k: String): SemanticsNode {
    var root = find("Keypad")
    while (root.parent != null) root = root.parent!!
    fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
    return all(root).first { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text == k && n.config.contains(SemanticsActions.OnClick)
    }
}

/**
 * Invokes the action on the activity's thread, then advances the main looper by 50 ms so the state
 * change and recomposition run before the next key.
 */
private fun AppRule.perform(action: AccessibilityAction<() -> Boolean>) {
    onActivity { action.action!!.invoke() }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
}

/** The stand-in charges no calls, so a low wallet is set on its account directly. */
private fun BackendStandIn.setBalance(phone: String, kes: Double) {
    // Reads the private accounts list and picks the entry whose phone field equals the argument,
    // throwing if none matches. It then writes the primitive double balanceKes. A renamed field or
    // a changed type makes this throw.
    @Suppress("UNCHECKED_CAST")
    val accounts = javaClass.getDeclaredField("accounts").apply { isAccessible = true }.get(this) as List<Any>
    val a = accounts.first { it.javaClass.getDeclaredField("phone").apply { isAccessible = true }.get(it) == phone }
    a.javaClass.getDeclaredField("balanceKes").apply { isAccessible = true }.setDouble(a, kes)
}
