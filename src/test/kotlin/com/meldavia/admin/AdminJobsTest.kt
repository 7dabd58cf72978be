/*
 * Drives AdminActivity under Robolectric against an in-process ShopServer, signing in through the
 * real form and then tapping the rendered ops cards, tabs and web view hooks. JUnit builds a fresh
 * instance per test, so each test starts its own server with freshly seeded data and points the
 * shop.host system property at it before any activity is built. Helpers find views by walking the
 * view tree. Every network-backed step must be followed by waitFor, which advances the main looper
 * while HTTP calls run on other threads. Cards are rebuilt after each action, so tests look them
 * up again instead of keeping references.
 */
package com.meldavia.admin

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import stubs.ShopServer

/**
 * Depth-first pre-order walk that lists a group before its descendants, so the field and spinner
 * indexes below follow the layout order.
 */
fun all(view: View): List<View> =
    if (view is ViewGroup) listOf(view) + (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else listOf(view)

/**
 * Matches the whole label exactly; first throws NoSuchElementException when the layout has no such
 * button.
 */
fun LinearLayout.button(label: String) = all(this).first { it is Button && it.text == label } as Button
/**
 * The index counts every EditText under the layout, nested ones included, so a change in the
 * rendered layout shifts the numbers the tests use.
 */
fun LinearLayout.field(n: Int) = all(this).filterIsInstance<EditText>()[n]
fun LinearLayout.spinner(n: Int) = all(this).filterIsInstance<Spinner>()[n]

/**
 * Polls up to 500 times. Each round advances the main looper's clock by 10 ms so posted UI work
 * runs, then sleeps 10 ms of real time so background request threads can progress. That gives
 * roughly five seconds before the test fails.
 */
fun waitFor(done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // The condition is checked after idling, so a result posted to the main thread in this
        // round already counts.
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

@RunWith(RobolectricTestRunner::class)
class AdminJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The property is set while the field is initialised, which happens before any test body calls
     * launch().
     */
    private val server = ShopServer().also { System.setProperty("shop.host", it.url) }
    private lateinit var activity: AdminActivity

    @After
    fun stopServer() = server.stop()

    /**
     * Every call builds a new activity through create, start and resume, which is how tests reopen
     * the app with whatever session the store holds.
     */
    private fun launch() = Robolectric.buildActivity(AdminActivity::class.java).setup().get().also { activity = it }
    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE
    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun signIn(email: String, password: String) {
        view<EditText>(R.id.email).setText(email)
        view<EditText>(R.id.password).setText(password)
        view<Button>(R.id.primary).performClick()
        // The status starts with Verifying while the login call is in flight, so a change means
        // the server has answered, whether with success or an error.
        waitFor { !text(R.id.status).startsWith("Verifying") }
    }

    private fun signInStaff() {
        launch()
        signIn(STAFF, "weld-2026")
        // The home panel appears before the ops bootstrap arrives, so staff tests wait for the
        // first card to be drawn.
        waitFor { ops.childCount > 0 }
    }

    /**
     * Later launches then see no usable biometrics, so a stored session skips the prompt.
     */
    private fun noBiometrics() = Shadow.extract<ShadowBiometricManager>(
        app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
    ).setCanAuthenticate(false)

    private val ops get() = view<LinearLayout>(R.id.opsContainer)
    private val web get() = view<WebView>(R.id.adminWeb)
    private fun opsText() = all(ops).filterIsInstance<TextView>().joinToString("\n") { it.text }
    /**
     * Only direct LinearLayout children of the ops container count as cards, and the match is a
     * substring, so a quote or invoice number alone is enough.
     */
    private fun card(text: String) = (0 until ops.childCount).map { ops.getChildAt(it) }.filterIsInstance<LinearLayout>()
        .first { card -> all(card).any { it is TextView && it.text.contains(text) } }

    /** Taps an admin action's button and waits for its toast and the reloaded ops view. */
    private fun act(button: Button): String {
        // A reload replaces the ops children, so a different first child proves the redraw. The
        // toast check alone would pass at once on a second action in the same test, because the
        // earlier toast is still the latest one.
        val before = ops.getChildAt(0)
        button.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null && ops.getChildAt(0) !== before }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * getCookie gives null when no cookie is set for the URL, hence the empty-string default.
     */
    private fun sessionCookie() = CookieManager.getInstance().getCookie("https://storefront.example").orEmpty()

    @Test
    fun opensOnSignInFormWithoutSession() {
        launch()
        assertTrue(shown(R.id.authScroll))
        assertFalse(shown(R.id.homePanel))
    }

    @Test
    fun staffSignInShowsHomeAndOps() {
        signInStaff()
        assertEquals(STAFF, text(R.id.signedIn))
        assertEquals("SHOP STAFF · ADMIN", text(R.id.roleBadge))
        assertFalse(shown(R.id.authScroll))
    }

    @Test
    fun adminSignInShowsSuperadminBadge() {
        launch()
        signIn("owner@acme-fab.test", "forge-2026")
        waitFor { text(R.id.roleBadge) == "SUPERADMIN · SHOP & E-COMMERCE" }
    }

    @Test
    fun signInMistakesShowServerErrorAndKeepForm() {
        launch()
        // ShopServer answers a wrong password with 401 and an empty field with 400, and the status
        // line must show its error text word for word.
        signIn(STAFF, "wrong")
        assertEquals("Invalid email or password.", text(R.id.status))
        signIn(STAFF, "")
        assertEquals("Email and password are required.", text(R.id.status))
        assertTrue(shown(R.id.authScroll))
        assertEquals("", AdminSessionStore(app).sid())
    }

    @Test
    fun customerAccountIsKeptOut() {
        launch()
        signIn("buyer@example.test", "buy-2026")
        assertTrue(shown(R.id.authScroll))
        assertFalse(shown(R.id.homePanel))
        // The customer rejection text is awaited on a relaunch with biometrics off, and afterwards
        // the store must hold no session.
        noBiometrics()
        launch()
        waitFor { text(R.id.status) == "Customer accounts must use the Acme Fabrication Customer app." }
        assertEquals("", AdminSessionStore(app).sid())
    }

    @Test
    fun savedSessionPassesBiometricGate() {
        signInStaff()
        // The staff sign-in left a session in the store, so this launch must show the biometric
        // prompt instead of the form.
        launch()
        waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor { text(R.id.signedIn) == STAFF }
        launch()
        waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // 13 is BiometricPrompt's negative-button error code, so choosing the password option must
        // fall back to the sign-in form.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(13, "Use password")
        waitFor { shown(R.id.authScroll) }
    }

    @Test
    fun savedSessionWithoutBiometricsIsCheckedByServer() {
        signInStaff()
        noBiometrics()
        launch()
        waitFor { text(R.id.signedIn) == STAFF }
        // ShopServer has no session under this id, so its /api/me answers 401 and the relaunch
        // must land on the form.
        AdminSessionStore(app).save("unknown")
        launch()
        waitFor { shown(R.id.authScroll) && !shown(R.id.homePanel) }
    }

    @Test
    fun staffSsoSavesSessionFromShopPage() {
        // Logs in through the client only to get a server-issued session id, then clears the store
        // so the activity starts signed out.
        val sid = AdminSessionStore(app).run { AdminClient(this).login(STAFF, "weld-2026"); sid().also { clear() } }
        launch()
        view<Button>(R.id.sso).performClick()
        assertEquals("https://storefront.example/login?sso=1", shadowOf(web).lastLoadedUrl)
        assertEquals("Staff SSO…", text(R.id.signedIn))
        assertEquals("AUTHENTICATING", text(R.id.roleBadge))
        // Plants the cookie that the shop's login page would set. Finishing an account page is
        // what makes the activity copy that cookie into the store.
        CookieManager.getInstance().setCookie("https://storefront.example", "vvw_session=$sid")
        shadowOf(web).webViewClient.onPageFinished(web, "https://storefront.example/account")
        waitFor { text(R.id.signedIn) == STAFF }
        assertEquals(sid, AdminSessionStore(app).sid())
    }

    @Test
    fun webNavigationRulesAndBack() {
        launch()
        val client = shadowOf(web).webViewClient
        // true means the WebView is kept from loading the URL.
        val blocks = { url: String -> client.shouldOverrideUrlLoading(web, request(url)) }
        // https pages on a subdomain of the shop host and an outside https checkout page are
        // allowed to load. Plain http to the shop host and an unrelated https host are blocked.
        assertFalse(blocks("https://dev.storefront.example/cart"))
        assertFalse(blocks("https://www.paypal.com/checkout"))
        assertTrue(blocks("http://storefront.example/"))
        assertTrue(blocks("https://idp.example/sso"))
        // Once SSO has started, the unrelated https host is allowed for the sign-in flow, but
        // plain http stays blocked.
        view<Button>(R.id.sso).performClick()
        assertFalse(blocks("https://idp.example/sso"))
        assertTrue(blocks("http://idp.example/sso"))
        // With history, back goes back inside the WebView and the activity stays open. Without
        // history, back finishes the activity.
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * Builds a main-frame GET request with a user gesture for the given URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun opsDashboardRendersBootstrapOrFallsBackToWebAdmin() {
        signInStaff()
        // ShopServer's bootstrap builds these figures: revenue sums every order total, open orders
        // counts those not completed, the pipeline sums quotes not yet accepted, and A/R sums
        // invoice balances.
        val shown = opsText()
        listOf(
            "Storefront Rev: $174.00 · Open Orders: 1", "CRM Pipeline: $765.00 · Custom A/R: $200.00",
            "Active rule: 25% deposit", "#1 · Rosa Vega", "Q-1001 · Hal Brenner (draft)", "W-2001 · $129.00",
            "BRK-01 · Shelf bracket", "INV-3001 · Rosa Vega (open)",
        ).forEach { assertTrue(it, shown.contains(it)) }
        // The server never issued this id, so bootstrap answers 401, and the activity must then
        // show the web admin page instead of native cards.
        AdminSessionStore(app).save("expired")
        view<Button>(R.id.refreshOps).performClick()
        waitFor { shown(R.id.adminWeb) }
        assertEquals("https://storefront.example/admin", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun webAdminTabsLoadWithSessionCookie() {
        signInStaff()
        mapOf(
            R.id.tabCommand to "/admin", R.id.tabQuotes to "/admin/quotes", R.id.tabCrm to "/admin/crm",
            R.id.tabProducts to "/admin/products", R.id.tabStudio to "/admin/designer",
        ).forEach { (tab, path) ->
            view<Button>(tab).performClick()
            assertEquals("https://storefront.example$path", shadowOf(web).lastLoadedUrl)
        }
        // The session cookie set for the web pages must match the id in the store.
        assertTrue(sessionCookie().contains("vvw_session=${AdminSessionStore(app).sid()}"))
    }

    @Test
    fun globalDepositSaves() {
        signInStaff()
        // Item 2 of the kind spinner is the fixed rule, as the $150.00 label checked below shows.
        card("Active rule").apply { spinner(0).setSelection(2); field(0).setText("150") }
        assertEquals("Global deposit saved.", act(card("Active rule").button("Save Global Deposit")))
        assertTrue(opsText().contains("Active rule: $150.00 deposit"))
        card("Active rule").field(0).setText("lots")
        // The value lots does not parse as a number, so ShopServer's checkRule rejects it with
        // 400. act still waits for the ops view to reload after the failure.
        assertEquals("A fixed deposit must be an amount of 0 or more.", act(card("Active rule").button("Save Global Deposit")))
    }

    @Test
    fun createQuoteForPickedCustomer() {
        signInStaff()
        val builder = card("Create Quote")
        // Item 1 is the first saved customer. Picking it fills the name field, which the wait
        // covers.
        builder.spinner(0).setSelection(1)
        waitFor { builder.field(0).text.toString() == "Rosa Vega" }
        // Fields 6 and 7 take hours and rate, giving 3 × 100 = $300.00. On the default rule, the
        // global 25% gives round(30000 × 25 / 100) = 7500 cents, which is $75.00.
        builder.field(6).setText("3")
        builder.field(7).setText("100")
        assertEquals("Quote saved.", act(builder.button("Create Quote")))
        // ShopServer only moves a quote from draft to sent when it emails it, so sent shows the
        // quote went out at creation. Its number is 1000 plus the next free id.
        assertTrue(opsText().contains("Q-1002 · Rosa Vega (sent)"))
        assertTrue(opsText().contains("Total $300.00 · Deposit $75.00 (25% deposit)"))
        assertEquals("rosa@vega.test", server.mail.getJSONObject(0).getString("to"))
    }

    @Test
    fun replyToQuoteRequest() {
        signInStaff()
        card("#1 · Rosa Vega").field(1).setText("We can build it next week.")
        assertEquals("Return email sent.", act(card("#1 · Rosa Vega").button("Send Return Email")))
        val mail = server.mail.getJSONObject(0)
        assertEquals("rosa@vega.test", mail.getString("to"))
        assertEquals("Re: Driveway gate — Example Metal Shop", mail.getString("subject"))
        // bootstrap lists only open requests, so the replied request drops off the dashboard.
        assertFalse(opsText().contains("#1 · Rosa Vega"))
    }

    @Test
    fun emailQuote() {
        signInStaff()
        assertEquals("Quote emailed.", act(card("Q-1001").button("Email Quote to Customer")))
        assertTrue(opsText().contains("Q-1001 · Hal Brenner (sent)"))
        assertEquals("hal@brenner.test", server.mail.getJSONObject(0).getString("to"))
    }

    @Test
    fun acceptQuoteCreatesInvoice() {
        signInStaff()
        // The new invoice takes the next id, 3000 + 2, and starts with a balance equal to the
        // quote total.
        assertEquals("Invoice created.", act(card("Q-1001").button("Accept -> Create Invoice")))
        val invoice = all(card("INV-3002 · Hal Brenner (open)")).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(invoice.contains("Total $765.00 · Balance $765.00"))
    }

    @Test
    fun fulfilOrder() {
        signInStaff()
        // Index 4 of ShopServer's order status list is shipped.
        card("W-2001").apply { spinner(0).setSelection(4); field(0).setText("1Z999") }
        assertEquals("Order updated.", act(card("W-2001").button("Update Order Status")))
        assertEquals("shipped", card("W-2001").spinner(0).selectedItem)
        assertEquals("1Z999", card("W-2001").field(0).text.toString())
    }

    @Test
    fun setStock() {
        signInStaff()
        card("BRK-01").field(0).setText("42")
        assertEquals("Inventory updated.", act(card("BRK-01").button("Set Stock")))
        assertEquals("42", card("BRK-01").field(0).text.toString())
    }

    @Test
    fun recordReceiptsUntilPaid() {
        signInStaff()
        card("INV-3001").field(0).setText("50.00")
        assertEquals("Receipt recorded.", act(card("INV-3001").button("Record Check/Cash Receipt")))
        // A $200.00 balance minus the $50.00 receipt leaves $150.00.
        assertTrue(opsText().contains("Total $500.00 · Balance $150.00"))
        // The redrawn field holds the remaining balance, so this second tap records $150.00 and
        // brings the balance to zero.
        assertEquals("Receipt recorded.", act(card("INV-3001").button("Record Check/Cash Receipt")))
        assertTrue(opsText().contains("INV-3001 · Rosa Vega (paid)"))
        // A paid invoice offers no receipt field.
        assertTrue(all(card("INV-3001")).none { it is EditText })
    }

    @Test
    fun openInvoiceOnWeb() {
        signInStaff()
        card("INV-3001").button("Open Invoice / Upload Check Photo").performClick()
        assertEquals("https://storefront.example/admin/invoice?id=1", shadowOf(web).lastLoadedUrl)
        assertTrue(sessionCookie().contains("vvw_session="))
    }

    @Test
    fun signOutClearsSession() {
        signInStaff()
        val sid = AdminSessionStore(app).sid()
        view<Button>(R.id.signOut).performClick()
        assertTrue(shown(R.id.authScroll))
        assertEquals("", AdminSessionStore(app).sid())
        assertEquals("", sessionCookie())
        val oldSession = AdminClient(AdminSessionStore(app).apply { save(sid) })
        // ShopServer drops the id on logout, so a client reusing it gets an empty profile. The
        // wait covers the logout request finishing.
        waitFor { oldSession.profile().email.isEmpty() }
    }

    @Test
    fun customerDepositSavedThroughClient() {
        val client = AdminClient(AdminSessionStore(app))
        client.login(STAFF, "weld-2026")
        assertEquals("Customer deposit saved.", client.saveCustomerDeposit(1, "fixed", "75"))
        val customer = client.bootstrap().getJSONArray("customers").getJSONObject(0)
        assertEquals("fixed", customer.getString("deposit_kind"))
        // ShopServer stores the deposit value as typed, not converted to cents.
        assertEquals("75", customer.getString("deposit_input"))
    }

    private companion object {
        const val STAFF = "staff@acme-fab.test"
    }
}
