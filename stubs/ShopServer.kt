/*
 * Stand-in for the shop server behind AdminClient.HOST, a host we don't have. It serves only the
 * paths that AdminClient calls, on 127.0.0.1, and keeps its state in memory, seeded from
 * shop-seed.json beside this file. Every answer is computed from that state and the request; an
 * error is a 4xx status with {"error": "..."}. Sent mail goes to the mail log.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ShopServer {
    private val data = JSONObject(File("stubs/shop-seed.json").readText())
    private val sessions = mutableMapOf<String, JSONObject>()
    val mail = JSONArray()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { handle(it) }
        http.start()
    }

    fun stop() = http.stop(0)

    private class Fail(val status: Int, message: String) : Exception(message)

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            200 to route(ex)
        } catch (e: Fail) {
            e.status to JSONObject().put("error", e.message)
        } catch (e: JSONException) {
            400 to JSONObject().put("error", "The request body is not valid JSON.")
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JSONObject {
        val path = ex.requestURI.path
        val post = ex.requestMethod == "POST"
        val raw = ex.requestBody.readBytes().decodeToString()
        val req = if (raw.isBlank()) JSONObject() else JSONObject(raw)
        val sid = ex.requestHeaders.getFirst("Cookie").orEmpty().split(";").map { it.trim() }
            .firstOrNull { it.startsWith("vvw_session=") }?.substringAfter("=")
        val account = sessions[sid]
        when {
            post && path == "/api/app/login" -> return login(ex, req)
            post && path == "/logout" -> return ok().also { sessions.remove(sid) }
            !post && path == "/api/me" -> {
                if (account == null) throw Fail(401, "Not signed in.")
                return JSONObject().put("email", account.getString("email")).put("role", account.getString("role"))
                    .put("can_edit", account.getBoolean("can_edit"))
            }
        }
        if (!path.startsWith("/api/app/admin/")) throw Fail(404, "No such path.")
        if (account == null) throw Fail(401, "Not signed in.")
        if (!account.getBoolean("can_edit")) throw Fail(403, "Staff editor access required.")
        return when ((if (post) "POST " else "GET ") + path.removePrefix("/api/app/admin/")) {
            "GET bootstrap" -> bootstrap()
            "POST deposit" -> saveGlobalDeposit(req)
            "POST customer-deposit" -> saveCustomerDeposit(req)
            "POST request-reply" -> replyToRequest(req)
            "POST quotes" -> createQuote(req)
            "POST quote-email" -> ok().also { emailQuote(find("quotes", req.optInt("quote_id"), "Quote")) }
            "POST quote-accept" -> acceptQuote(req)
            "POST order-status" -> updateOrder(req)
            "POST product-stock" -> setStock(req)
            "POST receipt" -> recordReceipt(req)
            else -> throw Fail(404, "No such path.")
        }
    }

    private fun login(ex: HttpExchange, req: JSONObject): JSONObject {
        val email = req.optString("email").trim()
        val password = req.optString("password")
        if (email.isEmpty() || password.isEmpty()) throw Fail(400, "Email and password are required.")
        val account = list("accounts").firstOrNull { it.getString("email").equals(email, ignoreCase = true) }
        if (account == null || account.getString("password") != password) throw Fail(401, "Invalid email or password.")
        val sid = UUID.randomUUID().toString().replace("-", "")
        sessions[sid] = account
        ex.responseHeaders.add("Set-Cookie", "vvw_session=$sid; Path=/; HttpOnly")
        return ok()
    }

    private fun bootstrap(): JSONObject {
        val orders = list("orders")
        val global = data.getJSONObject("global_deposit")
        val newestFirst = { name: String -> JSONArray(list(name).sortedByDescending { it.getInt("id") }) }
        return ok()
            .put("ecom", JSONObject().put("revenue_cents", orders.sumOf { it.getInt("total_cents") })
                .put("open_orders", orders.count { it.getString("status") != "completed" }))
            .put("crm", JSONObject().put("pipeline_cents",
                list("quotes").filter { it.getString("status") != "accepted" }.sumOf { it.getInt("total_cents") }))
            .put("shop", JSONObject().put("open_balance_cents", list("invoices").sumOf { it.getInt("balance_cents") }))
            .put("global_deposit", JSONObject(global.toString())
                .put("label", label(global.getString("kind"), global.getString("input_value"))))
            .put("customers", data.getJSONArray("customers"))
            .put("requests", JSONArray(list("requests").filter { it.getString("status") == "open" }))
            .put("quotes", newestFirst("quotes"))
            .put("orders", data.getJSONArray("orders"))
            .put("products", data.getJSONArray("products"))
            .put("invoices", newestFirst("invoices"))
    }

    private fun saveGlobalDeposit(req: JSONObject): JSONObject {
        val kind = req.optString("deposit_kind")
        val value = req.optString("deposit_value").trim()
        checkRule(kind, value, allowDefault = false)
        data.getJSONObject("global_deposit").put("kind", kind).put("input_value", value)
        return ok()
    }

    private fun saveCustomerDeposit(req: JSONObject): JSONObject {
        val customer = find("customers", req.optInt("customer_id"), "Customer")
        val kind = req.optString("deposit_kind")
        val value = req.optString("deposit_value").trim()
        checkRule(kind, value, allowDefault = true)
        customer.put("deposit_kind", kind).put("deposit_input", value)
        return ok()
    }

    private fun replyToRequest(req: JSONObject): JSONObject {
        val request = find("requests", req.optInt("request_id"), "Quote request")
        if (request.getString("status") != "open") throw Fail(409, "That request was already answered.")
        val subject = req.optString("subject").trim()
        val body = req.optString("body").trim()
        if (subject.isEmpty() || body.isEmpty()) throw Fail(400, "Subject and message are required.")
        send(req.optString("to_email").ifEmpty { request.getString("customer_email") }, subject, body)
        request.put("status", "replied")
        return ok()
    }

    private fun createQuote(req: JSONObject): JSONObject {
        val isNew = req.optString("customer_id").isEmpty()
        val customer = if (isNew) {
            val name = req.optString("customer_name").trim()
            val email = req.optString("customer_email").trim()
            if (name.isEmpty() || email.isEmpty()) throw Fail(400, "A new customer needs a name and an email.")
            JSONObject().put("id", nextId("customers")).put("name", name).put("email", email)
                .put("phone", req.optString("customer_phone").trim())
        } else find("customers", req.optInt("customer_id"), "Customer")
        val hours = req.optString("line_hours").toDoubleOrNull()
        val rate = req.optString("line_unit_price").toDoubleOrNull()
        if (hours == null || rate == null || hours <= 0 || rate < 0) {
            throw Fail(400, "Hours must be a number above 0 and the rate a number of 0 or more.")
        }
        val kind = req.optString("deposit_kind", "default")
        val value = req.optString("deposit_value").trim()
        checkRule(kind, value, allowDefault = true)
        if (isNew) data.getJSONArray("customers").put(customer)
        customer.put("deposit_kind", kind).put("deposit_input", value)
        // The customer's own rule applies, else the global default.
        val global = data.getJSONObject("global_deposit")
        val (ruleKind, ruleValue) = if (kind == "default") global.getString("kind") to global.getString("input_value") else kind to value
        val total = Math.round(hours * rate * 100).toInt()
        val id = nextId("quotes")
        val line = JSONObject().put("kind", req.optString("line_kind")).put("description", req.optString("line_description"))
            .put("hours", hours).put("unit_price", rate)
        val quote = JSONObject().put("id", id).put("number", "Q-${1000 + id}").put("customer_id", customer.getInt("id"))
            .put("customer_name", customer.getString("name")).put("customer_email", customer.getString("email"))
            .put("status", "draft").put("notes", req.optString("notes")).put("lines", JSONArray().put(line))
            .put("total_cents", total)
            .put("deposit_cents", depositCents(ruleKind, ruleValue, total))
            .put("deposit_label", label(ruleKind, ruleValue))
        data.getJSONArray("quotes").put(quote)
        if (req.optString("send_now") == "1") emailQuote(quote)
        return ok().put("quote_id", id)
    }

    private fun emailQuote(quote: JSONObject) {
        send(quote.getString("customer_email"), "Quote ${quote.getString("number")}",
            "Total ${money(quote.getInt("total_cents"))}, deposit ${money(quote.getInt("deposit_cents"))}.")
        if (quote.getString("status") == "draft") quote.put("status", "sent")
    }

    private fun acceptQuote(req: JSONObject): JSONObject {
        val quote = find("quotes", req.optInt("quote_id"), "Quote")
        if (quote.getString("status") == "accepted") throw Fail(409, "That quote was already accepted.")
        quote.put("status", "accepted")
        val id = nextId("invoices")
        data.getJSONArray("invoices").put(JSONObject().put("id", id).put("number", "INV-${3000 + id}")
            .put("quote_id", quote.getInt("id")).put("customer_name", quote.getString("customer_name"))
            .put("status", "open").put("total_cents", quote.getInt("total_cents"))
            .put("balance_cents", quote.getInt("total_cents")).put("receipts", JSONArray()))
        return ok().put("invoice_id", id)
    }

    private fun updateOrder(req: JSONObject): JSONObject {
        val order = find("orders", req.optInt("order_id"), "Order")
        val status = req.optString("status")
        if (status !in ORDER_STATUSES) throw Fail(400, "Unknown order status.")
        order.put("status", status).put("payment_status", req.optString("payment_status", order.getString("payment_status")))
            .put("tracking_number", req.optString("tracking_number").trim())
        return ok()
    }

    private fun setStock(req: JSONObject): JSONObject {
        val product = find("products", req.optInt("product_id"), "Product")
        if (req.optString("mode") != "set") throw Fail(400, "Unknown stock mode.")
        val qty = req.optString("qty").trim().toIntOrNull()
        if (qty == null || qty < 0) throw Fail(400, "Stock must be a whole number of 0 or more.")
        product.put("stock_qty", qty)
        return ok()
    }

    private fun recordReceipt(req: JSONObject): JSONObject {
        val invoice = find("invoices", req.optInt("invoice_id"), "Invoice")
        val amount = req.optString("amount").trim().toDoubleOrNull()?.let { Math.round(it * 100).toInt() }
        val balance = invoice.getInt("balance_cents")
        if (amount == null || amount <= 0 || amount > balance) {
            throw Fail(400, "The amount must be above 0 and at most the balance of ${money(balance)}.")
        }
        invoice.getJSONArray("receipts").put(JSONObject().put("amount_cents", amount)
            .put("method", req.optString("method")).put("note", req.optString("note")))
        invoice.put("balance_cents", balance - amount).put("status", if (balance == amount) "paid" else "partial")
        return ok()
    }

    // A deposit rule is a kind and the value as typed: a percent of the total or a fixed amount.
    private fun checkRule(kind: String, value: String, allowDefault: Boolean) {
        val number = value.toDoubleOrNull()
        when (kind) {
            "none" -> {}
            "default" -> if (!allowDefault) throw Fail(400, "Unknown deposit kind.")
            "percent" -> if (number == null || number < 0 || number > 100) throw Fail(400, "A percent deposit must be a number from 0 to 100.")
            "fixed" -> if (number == null || number < 0) throw Fail(400, "A fixed deposit must be an amount of 0 or more.")
            else -> throw Fail(400, "Unknown deposit kind.")
        }
    }

    private fun label(kind: String, value: String) = when (kind) {
        "percent" -> "$value% deposit"
        "fixed" -> "${money(Math.round(value.toDouble() * 100).toInt())} deposit"
        else -> "No deposit"
    }

    private fun depositCents(kind: String, value: String, total: Int) = when (kind) {
        "percent" -> Math.round(total * value.toDouble() / 100).toInt()
        "fixed" -> minOf(Math.round(value.toDouble() * 100).toInt(), total)
        else -> 0
    }

    private fun send(to: String, subject: String, body: String) {
        mail.put(JSONObject().put("to", to).put("subject", subject).put("body", body))
    }

    private fun money(cents: Int) = String.format(Locale.US, "$%.2f", cents / 100.0)
    private fun ok() = JSONObject().put("ok", true)
    private fun list(name: String) = data.getJSONArray(name).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun nextId(name: String) = (list(name).maxOfOrNull { it.getInt("id") } ?: 0) + 1
    private fun find(name: String, id: Int, what: String) =
        list(name).firstOrNull { it.getInt("id") == id } ?: throw Fail(404, "$what $id not found.")

    private companion object {
        val ORDER_STATUSES = listOf("pending", "processing", "fabricated", "ready_for_pickup", "shipped", "completed")
    }
}
