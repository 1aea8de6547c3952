/*
 * Tests billing through HomeController against server-side invoices and payments. The first test
 * renders a small router mirroring HomeScreen's: BillingCard, then BalanceScreen, then
 * PaymentScreen once paymentUrl is set. It follows the payment page's link through the web view's
 * client, which ends the flow and starts the status poll. The poll runs once a second and shows a
 * processing message after thirty polls without a PAID status. A payment marked PAID ends the poll
 * with a confirmation and reloaded billing.
 */
package ru.telrerex.app.profile

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.net.URI
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.telrerex.app.features.home.BalanceScreen
import ru.telrerex.app.features.home.BillingCard
import ru.telrerex.app.features.home.PaymentScreen

/** Billing and payment: the card, BalanceScreen, checkout, PaymentScreen's web view and the status poll. */
class BillingTest : ProfileAppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private fun checkout() {
        var ready = false
        // The callback only sets a flag for the main-looper wait. The checkout's result is read
        // later from the controller and the server state.
        controller.createCheckout(null) { ready = true }
        awaitMain { ready }
    }

    @Test
    fun paysFromTheBalanceScreenAndThePollReportsThePaymentStillProcessed() {
        // Two lines, 350.00 and 1200.50, give a total of 1550.50. The card shows that as 1 550,50
        // ₽, with non-breaking spaces as separators.
        state.profile.invoice(user, apartment(), "INTERCOM" to "350.00", "CAMERAS" to "1200.50")
        controller.loadBilling()
        awaitMain { controller.billing != null }
        compose.setContent {
            // The card opens the balance; a checkout opens the payment page (HomeScreen's routes).
            var balance by remember { mutableStateOf(false) }
            val checkout = { ids: List<Long>? -> controller.createCheckout(ids) {} }
            val url = controller.paymentUrl
            when {
                // paymentFlowFinished(true) is the call that starts the status poll, as the second
                // test shows.
                url != null -> PaymentScreen(url, controller::closePaymentFlow, { controller.paymentFlowFinished(true) }, { controller.paymentFlowFinished(false) })
                balance -> BalanceScreen(controller, {}, checkout)
                else -> BillingCard(controller, checkout) { balance = true }
            }
        }
        compose.onNodeWithText("1\u00A0550,50\u00A0₽").performClick()
        compose.onNodeWithText("Квартира 12 · подъезд 1").assertExists()
        compose.onNodeWithText("Видеонаблюдение").assertExists()
        compose.onNodeWithText("Оплатить всё").performClick()
        awaitMain { controller.paymentUrl != null }
        // Lets PaymentScreen's composition attach its WebView before the view tree is searched.
        compose.waitForIdle()

        val payment = state.profile.payments.single()
        val webView = findWebView(compose.activity.window.decorView)!!
        val pageUrl = shadowOf(webView).lastLoadedUrl
        // The loaded page is the server's pay page for the one payment the checkout created.
        assertEquals(server.baseUrl + "pay/${payment.id}", pageUrl)
        // The user taps "pay" on the stand-in's page; the page leads to its success address.
        val href = Regex("id=\"pay\" href=\"([^\"]+)\"").find(URL(pageUrl).readText())!!.groupValues[1]
        // A true result means the client handled the address itself. Here that ends the flow, so
        // paymentUrl returns to null.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(URI(pageUrl).resolve(href).toString())))
        awaitMain { controller.paymentUrl == null }
        // Thirty one-second polls with the payment still PENDING exhaust the poll, which then sets
        // the processing message.
        repeat(30) { passDelay(1_000) }
        awaitMain { controller.actionMessage != null }
        assertEquals("Платёж обрабатывается. Счета обновятся автоматически", controller.actionMessage)
        assertEquals("PENDING", payment.status)
    }

    @Test
    fun thePollAsksThirtyTimesStopsWhenPaidAndARefusedCheckoutShowsTheServerDetail() {
        state.profile.invoice(user, apartment(), "INTERCOM" to "350.00")
        checkout()
        controller.paymentFlowFinished(true)
        // After 29 intervals the poller is still waiting and no message is set. The thirtieth
        // interval is the one that produces the message.
        repeat(29) { passDelay(1_000) }
        awaitNextDelay()
        assertNull(controller.actionMessage)
        passDelay(1_000)
        awaitMain { controller.actionMessage != null }
        assertEquals("Платёж обрабатывается. Счета обновятся автоматически", controller.actionMessage)

        // Only a test sets a payment paid; the next poll confirms it and reloads the billing.
        checkout()
        controller.paymentFlowFinished(true)
        awaitNextDelay()
        // Marked PAID while the poller sleeps, so the very next poll sees it.
        state.profile.payments.last().status = "PAID"
        passDelay(1_000)
        awaitMain { controller.actionMessage == "Платёж подтверждён" && controller.billing?.canPay == false }

        // Nothing is left to pay: the server refuses the checkout and its detail is shown.
        controller.createCheckout(null) {}
        awaitMain { !controller.isCheckoutCreating }
        assertEquals("Нет услуг к оплате", controller.billingError)
        assertNull(controller.paymentUrl)
    }

    /**
     * Searches the view tree depth first and returns the first WebView found, or null if there is
     * none.
     */
    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    /**
     * A main-frame GET with a user gesture, no headers and only the URL set, handed to the web
     * view client as a tapped link would be.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
