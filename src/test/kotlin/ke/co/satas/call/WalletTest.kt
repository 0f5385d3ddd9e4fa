/*
 * Exercises the wallet, top-up and billing history screens, always reaching them by tapping
 * through the profile tab. Each payment route is checked on the screen and on the backend. M-Pesa
 * and Pesapal top-ups are stored as pending and credit nothing. Google Play purchases go through
 * the installed store object and are credited only once the backend allows verification. Dollar
 * packages are stored in USD along with their KES value. webView() searches the activity's views
 * for a WebView, which is how the tests tell whether the card checkout is open.
 */
package ke.co.satas.call

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.URL
import ke.co.satas.call.play.PlayStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Wallet and top-up, and billing history, reached as a user: Profile tab, then its links. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h3000dp") // the whole profile list and wallet on one screen
class WalletTest {
    @get:Rule val app = AppRule()

    /**
     * The link is awaited before it is clicked, because find throws at once when the label is not
     * on the screen yet.
     */
    private fun openFromProfile(id: String, link: String, route: String) {
        app.saveSession(id)
        app.launch()
        app.awaitRoute("main")
        app.click("Profile")
        app.awaitText(link)
        app.click(link)
        app.awaitRoute(route)
    }

    /**
     * Each type() replaces the field's text, so consecutive calls do not append. expect only has
     * to appear inside some text on the screen.
     */
    private fun pay(phone: String, amount: String, expect: String) {
        app.type("M-Pesa phone number", phone)
        app.type("Amount (KES)", amount)
        app.click("Pay with M-Pesa")
        app.awaitText(expect)
    }

    /**
     * Searches depth-first from the decor view. It returns null when no WebView is attached, which
     * the tests read as the checkout being closed or never opened.
     */
    private fun webView(): WebView? = app.onActivity { a ->
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(a.window.decorView)
    }

    @Test fun topUpByMpesa() {
        val amina = "254712345678"
        openFromProfile(amina, "Wallet", "wallet")
        app.awaitText("KES 250.00")
        app.awaitText("@ KES 3/min · 83 mins remaining")
        pay(amina, "100", "Check your phone: enter your M-Pesa PIN to pay KES 100")
        app.awaitText("Google Play billing is unavailable on this device") // the store's notice doesn't replace the answer
        assertTrue("Check your phone: enter your M-Pesa PIN to pay KES 100" in app.texts())
        val t = app.backend.topups(amina).last()
        assertEquals("pending", t["status"])
        assertEquals(100.0, t["amount_kes"])
        // The top-up row is pending and the balance is still the seeded 250.
        assertEquals(250.0, app.backend.balance(amina)) // unpaid: nothing credited
    }

    @Test fun walletChecksAnswerAndNothingIsBought() {
        val amina = "254712345678"
        openFromProfile(amina, "Wallet", "wallet")
        // No store under Robolectric: Google Play prices none of the backend's products, and the wallet says so.
        app.awaitText("Google Play billing is unavailable on this device")
        // Counted before the refused attempts, so the last check shows that none of them added a
        // top-up row.
        val before = app.backend.topups(amina).size
        // The backend's checks reach the user in its own words (an empty phone or an amount that
        // is not a number reaches them the same way).
        pay(amina, "", "Enter an amount of at least KES 1")
        pay("14155550100", "100", "M-Pesa needs a Kenyan mobile number")
        // With the amount cleared and no package chosen, the Pesapal request reaches the backend's
        // check for an amount of zero or less, and no checkout opens.
        app.type("Amount (KES)", "")
        app.click("Pay by card (Pesapal)")
        app.awaitText("Enter an amount or choose a package")
        assertEquals(null, webView())
        assertEquals(before, app.backend.topups(amina).size)
    }

    @Test fun googlePlayTopUpCreditedOnlyWhenPaidAndVerified() {
        val amina = "254712345678"
        // The store is installed before the app starts, so the wallet finds this product when it
        // first queries prices.
        val store = PlayStoreStandIn.install(app.context, mapOf("topup_kes_500" to ("KES 500 credit" to 500.0)))
        openFromProfile(amina, "Wallet", "wallet")
        val product = "KES 500 credit · KES 500.00"
        fun buy(expect: String) {
            app.awaitText(product)
            app.click(product)
            // Ends the store's payment sheet; whether the purchase counts as paid depends on
            // store.paymentsAllowed at that moment.
            app.onActivity { store.finishPaymentSheet(it) }
            app.awaitText(expect)
        }
        buy("Purchase cancelled") // unpaid: the payment sheet was not paid
        store.paymentsAllowed = true
        buy("Top-up not confirmed (402). It will be retried.") // paid, but the backend could not verify it
        // A purchase the backend refused with 402 leaves the balance at 250.
        assertEquals(250.0, app.backend.balance(amina))
        // Once the backend verifies it, the unfinished purchase is redeemed when the wallet opens again.
        app.backend.googlePurchasesAllowed = true
        app.click("Back")
        app.awaitRoute("main")
        // Reopening the wallet retries the unconfirmed purchase, which is now verified and
        // credited: 250 + 500 = 750.
        app.click("Wallet")
        app.awaitText("Top-up credited: KES 500.00")
        app.awaitText("KES 750.00")
        assertEquals(750.0, app.backend.balance(amina))
    }

    @Test fun pesapalCheckoutCallbackClosesWebView() {
        val amina = "254712345678"
        openFromProfile(amina, "Wallet", "wallet")
        app.type("Amount (KES)", "500")
        app.click("Pay by card (Pesapal)")
        app.waitUntil { webView() != null }
        val view = webView()!!
        // The WebView's current URL is the checkout page that the backend's redirect_url points
        // to.
        val checkout = app.onActivity { view.url }!!
        // The checkout page (the test is the browser here) forwards to the backend's callback page.
        val callback = Regex("url=([^\"]+)\"").find(URL(checkout).readText())!!.groupValues[1]
        // Finishing a load on the checkout page must leave the WebView open; only the callback URL
        // closes it.
        app.onActivity { view.webViewClient.onPageFinished(view, checkout) }
        // Gives the app 300 ms in which it would have closed the WebView, before checking that it
        // is still there.
        app.settle(300)
        assertTrue(webView() != null)
        app.onActivity { view.webViewClient.onPageFinished(view, callback) }
        app.awaitText("Payment submitted! Balance will update shortly.")
        assertEquals(null, webView())
        // The callback only reports the payment; the top-up stays pending and nothing is credited.
        assertEquals("pending", app.backend.topups(amina).last()["status"])
        assertEquals(250.0, app.backend.balance(amina))
    }

    @Test fun diasporaPackagesInDollars() {
        val grace = "14155550100"
        openFromProfile(grace, "Wallet", "wallet")
        app.awaitText("$10.00")
        app.awaitText("Diaspora packages")
        app.awaitText("KES 645 · 143 mins")
        // Choosing a package opens the card checkout straight away, with no amount to type.
        app.click("$5")
        app.waitUntil { webView() != null }
        val t = app.backend.topups(grace).last()
        assertEquals("USD", t["currency"])
        assertEquals(5.0, t["amount_currency"])
        // The KES value comes from the package record itself, not from converting 5 USD at the
        // rate.
        assertEquals(645.0, t["amount_kes"])
    }

    @Test fun billingHistoryMergedNewestFirst() {
        openFromProfile("254712345678", "Billing history", "billing_history")
        app.awaitText("Top-up · SDK4H7Q2ZP")
        val t = app.texts()
        // Seeded rows: call charges (transactions) and top-ups interleaved by date, newest first.
        val order = listOf("Call to Safaricom Kenya", "Call to USA / Canada", "Call to Tanzania",
            "Top-up · SE12K9D0LM", "Top-up · SDK4H7Q2ZP").map { t.indexOf(it) }
        // The check requires all five rows to be found and to appear in this order; on failure the
        // message shows every text.
        assertTrue("$t", order.all { it >= 0 } && order == order.sorted())
        // A pending top-up's status row must fall between the first two call rows.
        assertTrue(t.indexOfFirst { it.startsWith("pending · ") } in order[0]..order[1]) // initiated 31 May
        assertTrue("-KES 30.00" in t && "+KES 500.00" in t)
        assertFalse("M-Pesa top-up" in t) // a top-up's transaction is not listed twice
        app.click("Back")
        app.awaitRoute("main")
    }

    @Test fun billingHistoryEmpty() {
        // An account with no seeded charges or top-ups, so the screen shows its empty state.
        openFromProfile("254722000333", "Billing history", "billing_history")
        app.awaitText("No billing history")
    }
}
