/*
 * Sends JSON requests to the shop server's admin API over a blocking OkHttp client and turns each
 * reply into either text or a JSONObject. postJson copies any vvw_session cookie from a reply into
 * AdminSessionStore, and the interceptor adds the stored id to every later request, so calls made
 * before a successful login carry no cookie. Write methods return either their fixed success
 * message or the server's error text, while reads fall back to an empty object. Every call uses
 * execute, which blocks the calling thread.
 */
package com.meldavia.admin

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class AdminClient(private val store: AdminSessionStore) {
    // The system property shop.host points the client at another server, such as the stand-in in stubs/.
    private val host: String = System.getProperty("shop.host", HOST)

    // Attaches the stored session cookie to every request once signed in.
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .callTimeout(20, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val sid = store.sid()
            // An empty id, as before login or after clear, leaves the request unchanged.
            val req = if (sid.isEmpty()) chain.request()
            else chain.request().newBuilder().header("Cookie", "vvw_session=$sid").build()
            chain.proceed(req)
        }
        .build()

    fun login(email: String, password: String): String {
        val body = JSONObject().put("email", email).put("password", password).put("app_kind", "admin")
        // postJson stores the session cookie from this reply, and later calls then carry it.
        return postJson("/api/app/login", body, "Signed in to Shop Admin.")
    }

    /**
     * Missing fields yield empty strings and canEdit false, so an empty reply gives
     * AdminProfile("", "", false).
     */
    fun profile(): AdminProfile {
        val json = getJson("/api/me")
        return AdminProfile(
            email = json.optString("email"),
            role = json.optString("role"),
            canEdit = json.optBoolean("can_edit", false)
        )
    }

    fun bootstrap(): JSONObject = getJson("/api/app/admin/bootstrap")

    fun saveGlobalDeposit(kind: String, value: String): String {
        val body = JSONObject().put("deposit_kind", kind).put("deposit_value", value)
        return postJson("/api/app/admin/deposit", body, "Global deposit saved.")
    }

    fun saveCustomerDeposit(customerId: Int, kind: String, value: String): String {
        val body = JSONObject().put("customer_id", customerId).put("deposit_kind", kind).put("deposit_value", value)
        return postJson("/api/app/admin/customer-deposit", body, "Customer deposit saved.")
    }

    fun replyToRequest(requestId: Int, toEmail: String, subject: String, body: String): String {
        val payload = JSONObject()
            .put("request_id", requestId).put("to_email", toEmail)
            .put("subject", subject).put("body", body)
        return postJson("/api/app/admin/request-reply", payload, "Return email sent.")
    }

    fun createQuote(payload: JSONObject): String =
        postJson("/api/app/admin/quotes", payload, "Quote saved.")

    fun emailQuote(quoteId: Int): String =
        postJson("/api/app/admin/quote-email", JSONObject().put("quote_id", quoteId), "Quote emailed.")

    fun acceptQuote(quoteId: Int): String =
        postJson("/api/app/admin/quote-accept", JSONObject().put("quote_id", quoteId), "Invoice created.")

    fun updateOrderStatus(orderId: Int, status: String, payment: String, tracking: String): String {
        val body = JSONObject()
            .put("order_id", orderId).put("status", status)
            .put("payment_status", payment).put("tracking_number", tracking)
        return postJson("/api/app/admin/order-status", body, "Order updated.")
    }

    /**
     * qty goes out as the raw string alongside mode set, and no number check happens here.
     */
    fun setStock(productId: Int, qty: String): String {
        val body = JSONObject().put("product_id", productId).put("mode", "set").put("qty", qty)
        return postJson("/api/app/admin/product-stock", body, "Inventory updated.")
    }

    fun recordReceipt(invoiceId: Int, amount: String, method: String, note: String): String {
        val body = JSONObject().put("invoice_id", invoiceId).put("amount", amount).put("method", method).put("note", note)
        return postJson("/api/app/admin/receipt", body, "Receipt recorded.")
    }

    fun logout(sid: String) {
        val req = Request.Builder().url("$host/logout").header("Cookie", "vvw_session=$sid")
            .post("".toRequestBody(JSON)).build()
        // Failures are swallowed and the stored id is not cleared here; the response is closed
        // without reading its body.
        runCatching { http.newCall(req).execute().close() }
    }

    private fun getJson(path: String): JSONObject {
        val req = Request.Builder().url("$host$path").get().build()
        http.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            // The status code is not checked, so an error reply with a JSON body is returned as
            // is, while a blank or non-JSON body such as an HTML page becomes {}.
            return if (raw.isEmpty()) JSONObject() else runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
        }
    }

    private fun postJson(path: String, payload: JSONObject, success: String): String {
        val req = Request.Builder().url("$host$path")
            .post(payload.toString().toRequestBody(JSON)).build()
        http.newCall(req).execute().use { resp ->
            resp.remember()
            val raw = resp.body?.string().orEmpty()
            val json = if (raw.isEmpty()) JSONObject() else runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
            // For example, 200 with {} returns success, 200 with {"error":"x"} returns x, and 500
            // with an empty body returns the generic rejection text.
            return if (resp.isSuccessful && json.optString("error").isEmpty()) success
                   else json.optString("error").ifEmpty { "Request rejected by shop server." }
        }
    }

    // Stores the session id from a Set-Cookie header, if the server sent one.
    private fun Response.remember() {
        // Only the first vvw_session header counts; with none, the stored id stays as it was.
        val raw = headers("Set-Cookie").firstOrNull { it.startsWith("vvw_session=") } ?: return
        // For example, vvw_session=abc; Path=/ yields abc.
        val value = raw.substringAfter("vvw_session=").substringBefore(";")
        if (value.isNotEmpty()) store.save(value)
    }

    companion object {
        const val HOST = "https://shop.example"
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
