/*
 * Checks edge rules of AdminClient against a bare HttpServer whose status, body and Set-Cookie
 * header each step sets by hand. It also checks when the activity picks up the session cookie and
 * how AdminRenderer falls back on unknown values. The server records the Cookie header of the last
 * request, so the test can see exactly what the client sent.
 */
package com.meldavia.admin

import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import com.sun.net.httpserver.HttpServer
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdminRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private var status = 200
    private var body = ""
    private var setCookie: String? = null
    private var cookieSent: String? = null
    /**
     * Port 0 takes any free port, and shop.host is pointed at it before any client is built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            cookieSent = ex.requestHeaders.getFirst("Cookie")
            setCookie?.let { ex.responseHeaders.add("Set-Cookie", it) }
            val bytes = body.toByteArray()
            // A length of 0 would mean a chunked body of any size, so -1 is passed to send no body
            // at all.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
        System.setProperty("shop.host", "http://127.0.0.1:${address.port}")
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun clientAnswerHandling() {
        val store = AdminSessionStore(app)
        val client = AdminClient(store)
        body = """{"ok": true, "error": "Deposit locked."}"""
        // The error text wins even though the answer also says ok is true.
        assertEquals("Deposit locked.", client.saveGlobalDeposit("none", ""))
        status = 502
        body = "<html>Bad gateway</html>"
        // A 502 with an HTML body gives the generic rejection text and a profile without edit
        // rights. No Cookie header goes out, since nothing is stored yet.
        assertEquals("Request rejected by shop server.", client.emailQuote(1))
        assertFalse(client.profile().canEdit)
        assertNull(cookieSent)
        status = 200
        body = "{}"
        setCookie = "vvw_session=abc123; Path=/; HttpOnly"
        assertEquals("Signed in to Shop Admin.", client.login("a@b.test", "pw"))
        assertEquals("abc123", store.sid())
        // A later answer that empties the session cookie leaves the stored id unchanged, and the
        // next request carries exactly the stored pair.
        setCookie = "vvw_session=; Path=/"
        client.acceptQuote(1)
        assertEquals("abc123", store.sid())
        assertEquals("vvw_session=abc123", cookieSent)
    }

    @Test
    fun sessionCookieReadOnlyFromShopPages() {
        val activity = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        val web = activity.findViewById<WebView>(R.id.adminWeb)
        val client = shadowOf(web).webViewClient
        // A shop cookie without the session name stores nothing. A page on another host is ignored
        // even while the session cookie is present, and a www page of the shop host is accepted.
        CookieManager.getInstance().setCookie("https://storefront.example", "a=1")
        client.onPageFinished(web, "https://storefront.example/")
        assertEquals("", AdminSessionStore(app).sid())
        CookieManager.getInstance().setCookie("https://storefront.example", "vvw_session=abc9")
        client.onPageFinished(web, "https://www.paypal.com/done")
        assertEquals("", AdminSessionStore(app).sid())
        client.onPageFinished(web, "https://www.storefront.example/account")
        assertEquals("abc9", AdminSessionStore(app).sid())
    }

    @Test
    fun rendererDefaultsAndReceiptField() {
        val calls = mutableListOf<List<Any?>>()
        // Logs each callback as its method name followed by its arguments and returns null.
        val callbacks = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AdminCallbacks::class.java)) { _, method, args ->
            calls.add(listOf(method.name) + args.orEmpty()); null
        } as AdminCallbacks
        val root = LinearLayout(app)
        AdminRenderer(app, callbacks).render(root, JSONObject("""{
            "global_deposit": {"kind": "weekly"},
            "customers": [{"id": 4, "name": "Ann", "deposit_kind": "bartered"}],
            "orders": [{"id": 7, "number": "W-7", "status": "lost"}],
            "invoices": [{"id": 1, "number": "INV-1", "balance_cents": 0}, {"id": 2, "number": "INV-2", "balance_cents": 1}]
        }"""))
        root.button("Save Global Deposit").performClick()
        // An unknown global kind saves as none with an empty value.
        assertEquals(listOf("onSaveGlobalDeposit", "none", ""), calls.last())
        root.button("Update Order Status").performClick()
        // An unknown order status falls back to pending, with an invoiced payment status and empty
        // tracking.
        assertEquals(listOf("onUpdateOrder", 7, "pending", "invoiced", ""), calls.last())
        val builder = root.getChildAt(4) as LinearLayout
        // Picking the customer after setting the deposit spinner resets it to default, because her
        // stored kind is not one the spinner offers.
        builder.spinner(1).setSelection(2)
        builder.spinner(0).setSelection(1)
        waitFor { builder.field(0).text.toString() == "Ann" }
        assertEquals("default", builder.spinner(1).selectedItem)
        val invoices = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<LinearLayout>().takeLast(2)
        // An invoice with a zero balance gets no receipt field, and a 1-cent balance is prefilled
        // as 0.01.
        assertEquals(listOf(0, 1), invoices.map { card -> all(card).count { it is EditText } })
        assertEquals("0.01", invoices[1].field(0).text.toString())
    }
}
