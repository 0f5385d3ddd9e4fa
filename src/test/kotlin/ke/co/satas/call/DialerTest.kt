package ke.co.satas.call

import android.os.Looper
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import ke.co.satas.call.backend.BackendStandIn
import ke.co.satas.call.data.DataStoreManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job 6 (dial and call) and job 10 (balance), on the Keypad tab. */
@RunWith(AndroidJUnit4::class)
class DialerTest {
    @get:Rule val app = AppRule()

    private fun start(account: String) {
        app.saveSession(account)
        app.launch()
        app.awaitRoute("main")
        app.waitUntil { LinphoneManager.isRegistered() }
    }

    @Test fun kenyanNumberWithBalancePlacesCall() {
        start("254712345678")
        app.awaitText("KSh 250")
        app.longPress("0")
        app.press("254771234567")
        app.awaitText("+254 771 234 567")
        // Longest prefix of the rate card: 25477 (Telkom, 4.0) beats 2547 (Safaricom, 3.0).
        app.awaitText("KSh 4.0/min")
        assertTrue(app.texts().contains("Telkom Kenya"))
        app.click("Call")
        app.awaitRoute("incall/{number}")
        assertEquals("+254771234567", LinphoneManager.core!!.calls.single().remoteAddress.username)
        assertEquals("+254771234567", lastDialled())
    }

    @Test fun emptyUnsupportedAndUnaffordableNumbersAreRefused() {
        app.backend.setBalance("254733111222", 3.4)
        start("254733111222")
        app.awaitText("KSh 3")
        app.click("Call")
        app.awaitText("Enter a number")
        app.press("4930123456")
        app.awaitText("International")
        app.click("Call")
        app.awaitText("Calls to this country aren't available yet.")
        repeat(10) { app.click("Delete") }
        // 3.4 KES covers a minute to Safaricom (3.0) but not to Airtel (3.5).
        app.press("0733987654")
        app.awaitText("KSh 3.5/min")
        app.click("Call")
        app.awaitText("Not enough balance. Top up to call.")
        assertEquals("main", app.route())
        assertTrue(LinphoneManager.core!!.calls.isEmpty())
        assertNull(lastDialled())
    }

    @Test fun serviceCodeSkipsBalanceCheckAndIsNotSaved() {
        app.backend.setBalance("254733111222", 0.0)
        start("254733111222")
        app.press("*144#")
        app.click("Call")
        app.awaitRoute("incall/{number}")
        assertEquals("*144#", LinphoneManager.core!!.calls.single().remoteAddress.username)
        assertNull(lastDialled())
    }

    @Test fun lowKenyanBalanceShowsNoteThatOpensWallet() {
        start("254733111222")
        app.awaitText("KSh 40")
        app.click("⚠️ Low balance — calls will be blocked. Tap to top up.")
        app.awaitRoute("wallet")
    }

    @Test fun diasporaBalanceInUsdAndKenyaOnlyPlan() {
        start("14155550100")
        app.awaitText("\$10.00")
        assertTrue(app.texts().contains("≈KES 1290"))
        app.press("4930123456")
        app.awaitText("International")
        app.click("Call")
        app.awaitText("Your plan covers calls to Kenyan numbers only.")
    }

    private fun lastDialled(): String? = runBlocking { DataStoreManager(app.context).lastDialled.first() }
}

/** Every node of the main window's merged semantics tree. */
private fun AppRule.allNodes(): List<SemanticsNode> {
    var root = find("Keypad")
    while (root.parent != null) root = root.parent!!
    val out = mutableListOf<SemanticsNode>()
    fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
    walk(root)
    return out
}

/** Presses keypad keys: the clickable nodes whose first text is the key (the number display shows digits too). */
private fun AppRule.press(keys: String) = keys.forEach { k ->
    perform(key(k.toString()).config[SemanticsActions.OnClick])
}

private fun AppRule.longPress(key: String) = perform(key(key).config[SemanticsActions.OnLongClick])

private fun AppRule.key(k: String): SemanticsNode = allNodes().first { n ->
    n.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text == k && n.config.contains(SemanticsActions.OnClick)
}

private fun AppRule.perform(action: AccessibilityAction<() -> Boolean>) {
    onActivity { action.action!!.invoke() }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
}

/** The stand-in has no call charges, so a low wallet is set on its account directly. */
private fun BackendStandIn.setBalance(phone: String, kes: Double) {
    @Suppress("UNCHECKED_CAST")
    val accounts = javaClass.getDeclaredField("accounts").apply { isAccessible = true }.get(this) as List<Any>
    val a = accounts.first { it.javaClass.getDeclaredField("phone").apply { isAccessible = true }.get(it) == phone }
    a.javaClass.getDeclaredField("balanceKes").apply { isAccessible = true }.setDouble(a, kes)
}
