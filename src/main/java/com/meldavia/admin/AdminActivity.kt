/*
 * Runs a staff admin screen that signs in by password, by web SSO or from a stored session, then
 * shows either natively rendered operations or shop admin pages in a WebView. The session id lives
 * in AdminSessionStore: it is written into the WebView cookie jar before web pages load, and read
 * back from that jar after shop pages finish, which is how the SSO flow ends. Every network call
 * runs on a new thread and returns its result through runOnUiThread. A stored session is unlocked
 * with a biometric prompt when one is available, then checked against the profile, which picks
 * sign-in, sign-out or home. AdminRenderer calls back into this activity for each admin action,
 * and the operations view reloads after every action.
 */
package com.meldavia.admin

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

import java.util.Locale

import org.json.JSONObject

class AdminActivity : AppCompatActivity(), AdminCallbacks {
    /**
     * These are lazy, so nothing is built until first use after onCreate, and client shares this
     * one store instance.
     */
    private val store by lazy { AdminSessionStore(this) }
    private val client by lazy { AdminClient(store) }
    private val renderer by lazy { AdminRenderer(this, this) }
    /**
     * This is set by openSso and cleared by showSignIn or when a new shop session cookie is
     * captured. While it is set, handleWebNavigation lets any HTTPS host load.
     */
    private var ssoFlow = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin)
        setupButtons()
        setupWebView()
        setupBackNavigation()
        // An empty stored id means there is no session, so the sign-in form shows with no message.
        // Otherwise the stored session goes through the biometric gate first.
        if (store.sid().isEmpty()) showSignIn("") else unlock()
    }

    private fun setupButtons() {
        findViewById<Button>(R.id.primary).setOnClickListener { submit() }
        findViewById<Button>(R.id.sso).setOnClickListener { openSso() }
        findViewById<Button>(R.id.refreshOps).setOnClickListener { loadNativeOps() }
        findViewById<Button>(R.id.signOut).setOnClickListener { signOut("") }
        bindTabs()
    }

    private fun bindTabs() {
        findViewById<Button>(R.id.tabOpsNative).setOnClickListener { loadNativeOps() }
        findViewById<Button>(R.id.tabCommand).setOnClickListener { openWebTab("/admin") }
        findViewById<Button>(R.id.tabQuotes).setOnClickListener { openWebTab("/admin/quotes") }
        findViewById<Button>(R.id.tabCrm).setOnClickListener { openWebTab("/admin/crm") }
        findViewById<Button>(R.id.tabProducts).setOnClickListener { openWebTab("/admin/products") }
        findViewById<Button>(R.id.tabStudio).setOnClickListener { openWebTab("/admin/designer") }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val web = findViewById<WebView>(R.id.adminWeb)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = false
        // The session travels as a cookie, so the WebView must accept cookies, including
        // third-party ones during SSO.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // True cancels the load and false lets the WebView continue.
                return handleWebNavigation(request.url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Each finished page is checked for a new session cookie.
                captureCookieSession(url)
            }
        }
    }

    // Returns true to block the navigation: only HTTPS shop and PayPal hosts load,
    // and any HTTPS host while the SSO flow is running.
    private fun handleWebNavigation(uri: Uri?): Boolean {
        // A null URI or any scheme other than HTTPS is blocked, even during SSO, because this
        // check runs before the ssoFlow check.
        if (uri == null || uri.scheme?.lowercase(Locale.ROOT) != "https") return true
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        if (ssoFlow) return false
        return !(isShopHost(host) || host.endsWith(".paypal.com"))
    }

    private fun isShopHost(host: String): Boolean {
        // These are exact matches only. Other subdomains of the shop are not treated as shop
        // hosts.
        return host == "storefront.example" || host == "www.storefront.example" || host == "dev.storefront.example"
    }

    private fun setupBackNavigation() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val web = findViewById<WebView>(R.id.adminWeb)
                if (web.visibility == View.VISIBLE && web.canGoBack()) {
                    web.goBack()
                } else {
                    // The callback disables itself before dispatching again. Otherwise the
                    // dispatcher would call it in a loop instead of running the default back
                    // action.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    private fun captureCookieSession(url: String) {
        val host = Uri.parse(url).host?.lowercase(Locale.ROOT).orEmpty()
        // Cookies are only read after a shop page finishes, not after identity provider or PayPal
        // pages.
        if (!isShopHost(host)) return
        val sid = extractSessionCookie()
        // Only a non-empty id that differs from the stored one is saved. Reloading pages with the
        // same cookie therefore does not start another profile check.
        if (sid.isNotEmpty() && sid != store.sid()) {
            store.save(sid)
            ssoFlow = false
            confirmSession()
        }
    }

    private fun extractSessionCookie(): String {
        val raw = CookieManager.getInstance().getCookie("https://storefront.example").orEmpty()
        // For example, "a=1; vvw_session=abc; b=2" is split and trimmed, and the first part with
        // the prefix gives "abc". With no such part, the result is "".
        return raw.split(";")
            .map { it.trim() }
            .firstNotNullOfOrNull { part ->
                if (part.startsWith("vvw_session=")) part.substringAfter("vvw_session=") else null
            }
            .orEmpty()
    }

    private fun syncSessionCookie() {
        val sid = store.sid()
        if (sid.isEmpty()) return
        val cookieManager = CookieManager.getInstance()
        // Path=/ makes the cookie apply to every admin page, not only the one being opened.
        val value = "vvw_session=$sid; Path=/; Secure; HttpOnly; SameSite=Lax"
        cookieManager.setCookie("https://storefront.example", value)
        // Flush persists the cookie before the next load reads it.
        cookieManager.flush()
    }

    private fun unlock() {
        val manager = BiometricManager.from(this)
        val available = manager.canAuthenticate(Authenticators.BIOMETRIC_WEAK)
        // With no usable biometric (no hardware or none enrolled), the prompt is skipped and the
        // session goes straight to the profile check.
        if (available != BiometricManager.BIOMETRIC_SUCCESS) {
            confirmSession()
            return
        }
        // Gate sends success to confirmSession and any error to the sign-in form. Failed matches
        // are not overridden, so nothing happens here for them.
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this), Gate())
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock Acme Admin")
            .setSubtitle("Verify staff biometric lock")
            .setNegativeButtonText("Use password")
            .setAllowedAuthenticators(Authenticators.BIOMETRIC_WEAK)
            .build()
        prompt.authenticate(info)
    }

    private fun confirmSession() {
        Thread {
            // Any exception becomes an empty profile, which applyVerifiedProfile treats as having
            // no session.
            val profile = runCatching { client.profile() }.getOrDefault(AdminProfile("", "", false))
            runOnUiThread { applyVerifiedProfile(profile) }
        }.start()
    }

    private fun applyVerifiedProfile(prof: AdminProfile) {
        // An empty email shows the sign-in form without clearing the stored session.
        if (prof.email.isEmpty()) return showSignIn("")
        // A profile without edit rights is signed out, which clears the session and shows this
        // message.
        if (!prof.canEdit) return signOut("Customer accounts must use the Acme Fabrication Customer app.")
        showHome(prof)
    }

    private fun openSso() {
        // The flag is set before the load so the SSO login page can move through external HTTPS
        // hosts. The home panel shows placeholder text until a cookie is captured.
        ssoFlow = true
        findViewById<ScrollView>(R.id.authScroll).visibility = View.GONE
        findViewById<LinearLayout>(R.id.homePanel).visibility = View.VISIBLE
        findViewById<TextView>(R.id.signedIn).text = "Staff SSO…"
        findViewById<TextView>(R.id.roleBadge).text = "AUTHENTICATING"
        openWebTab("/login?sso=1")
    }

    private fun submit() {
        val status = findViewById<TextView>(R.id.status)
        status.text = "Verifying staff credentials…"
        // The fields are read on the UI thread before the worker thread starts.
        val email = text(R.id.email)
        val password = text(R.id.password)
        Thread {
            // The login result string, or the exception message, becomes the status text. The
            // profile is fetched either way, and home opens only if the session now has edit
            // rights.
            val message = runCatching { client.login(email, password) }.getOrElse { it.message ?: "Could not reach Acme Fabrication." }
            val profile = runCatching { client.profile() }.getOrDefault(AdminProfile("", "", false))
            runOnUiThread {
                status.text = message
                if (profile.canEdit) showHome(profile)
            }
        }.start()
    }

    private fun showSignIn(message: String) {
        ssoFlow = false
        findViewById<ScrollView>(R.id.authScroll).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.homePanel).visibility = View.GONE
        findViewById<TextView>(R.id.status).text = message
    }

    private fun showHome(prof: AdminProfile) {
        // The cookie is synced so web tabs reuse the signed-in session.
        syncSessionCookie()
        findViewById<ScrollView>(R.id.authScroll).visibility = View.GONE
        findViewById<LinearLayout>(R.id.homePanel).visibility = View.VISIBLE
        findViewById<TextView>(R.id.signedIn).text = prof.email
        findViewById<TextView>(R.id.roleBadge).text =
            if (prof.role == "admin") "SUPERADMIN · SHOP & E-COMMERCE" else "SHOP STAFF · ADMIN"
        loadNativeOps()
    }

    private fun loadNativeOps() {
        findViewById<ScrollView>(R.id.opsScroll).visibility = View.VISIBLE
        findViewById<WebView>(R.id.adminWeb).visibility = View.GONE
        val container = findViewById<LinearLayout>(R.id.opsContainer)
        Thread {
            // A failed call yields an empty object, whose "ok" reads false, so the web admin page
            // opens as a fallback.
            val bootstrap = runCatching { client.bootstrap() }.getOrDefault(JSONObject())
            runOnUiThread {
                if (bootstrap.optBoolean("ok")) {
                    renderer.render(container, bootstrap)
                } else {
                    openWebTab("/admin")
                }
            }
        }.start()
    }

    private fun openWebTab(path: String) {
        // The cookie is rewritten before each load so the page carries the current stored session.
        syncSessionCookie()
        findViewById<ScrollView>(R.id.opsScroll).visibility = View.GONE
        val web = findViewById<WebView>(R.id.adminWeb)
        web.visibility = View.VISIBLE
        web.loadUrl("https://storefront.example$path")
    }

    /**
     * Each action callback returns at once, and the client call runs on a worker thread in
     * runAdminAction.
     */
    override fun onSaveGlobalDeposit(kind: String, value: String) = runAdminAction { client.saveGlobalDeposit(kind, value) }
    override fun onCreateQuote(payload: JSONObject) = runAdminAction { client.createQuote(payload) }
    override fun onReplyRequest(requestId: Int, toEmail: String, subject: String, body: String) = runAdminAction { client.replyToRequest(requestId, toEmail, subject, body) }
    override fun onEmailQuote(quoteId: Int) = runAdminAction { client.emailQuote(quoteId) }
    override fun onAcceptQuote(quoteId: Int) = runAdminAction { client.acceptQuote(quoteId) }
    override fun onUpdateOrder(orderId: Int, status: String, payment: String, tracking: String) = runAdminAction { client.updateOrderStatus(orderId, status, payment, tracking) }
    override fun onSetStock(productId: Int, qty: String) = runAdminAction { client.setStock(productId, qty) }
    override fun onRecordReceipt(invoiceId: Int, amount: String, method: String, note: String) = runAdminAction { client.recordReceipt(invoiceId, amount, method, note) }
    override fun onOpenInvoiceWeb(invoiceId: Int) = openWebTab("/admin/invoice?id=$invoiceId")

    private fun runAdminAction(work: () -> String) {
        Thread {
            // The result or error message is shown as a toast. The operations view reloads after
            // success and after failure alike.
            val message = runCatching { work() }.getOrElse { it.message ?: "Admin action failed." }
            runOnUiThread {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                loadNativeOps()
            }
        }.start()
    }

    private fun signOut(message: String) {
        // The server logout runs in the background and is not awaited, with the session read before
        // it is cleared. Local session and cookies are cleared at once either way.
        val sid = store.sid()
        Thread { client.logout(sid) }.start()
        store.clear()
        // All WebView cookies are removed, not only the session cookie.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        showSignIn(message)
    }

    /**
     * Trimming also strips leading and trailing spaces from the password.
     */
    private fun text(id: Int) = findViewById<EditText>(id).text.toString().trim()

    private inner class Gate : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = confirmSession()
        // Errors include the user tapping "Use password" and cancelling the prompt, and both lead
        // to an empty sign-in form.
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = showSignIn("")
    }
}
