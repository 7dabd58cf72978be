/*
 * Rebuilds an admin dashboard inside a vertical LinearLayout from one JSON snapshot, turning each
 * keyed object or array into a stack of cards made of text, spinners, inputs and buttons. render
 * clears the root and then appends sections in a fixed order, so each call replaces the whole
 * screen. Nothing is sent from here: every button reads its widgets' current values at click time
 * and hands them, mostly as trimmed strings, to the matching AdminCallbacks method. Missing keys
 * fall back to empty objects or arrays. The shared make* helpers fix the look, margins and dp
 * sizing of every widget.
 */
package com.meldavia.admin

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state beyond context and callbacks; each listener closes over the widgets and JSON
 * objects created by the render call that built it.
 */
class AdminRenderer(
    private val context: Context,
    private val callbacks: AdminCallbacks,
) {
    fun render(root: LinearLayout, data: JSONObject) {
        // Clearing first means a later render with fresh data drops the old cards and their
        // listeners instead of stacking a second dashboard below; the calls that follow set the
        // top-to-bottom order of the sections.
        root.removeAllViews()
        renderKpiBanner(root, data)
        // A missing or non-object key becomes an empty JSONObject or JSONArray, so each section
        // still draws its heading rather than failing on null.
        renderGlobalDepositCard(root, data.optJSONObject("global_deposit") ?: JSONObject())
        renderQuoteBuilderCard(root, data.optJSONArray("customers") ?: JSONArray())
        renderRequestsSection(root, data.optJSONArray("requests") ?: JSONArray())
        renderQuotesSection(root, data.optJSONArray("quotes") ?: JSONArray())
        renderOrdersSection(root, data.optJSONArray("orders") ?: JSONArray())
        renderProductsSection(root, data.optJSONArray("products") ?: JSONArray())
        renderInvoicesSection(root, data.optJSONArray("invoices") ?: JSONArray())
    }

    private fun renderKpiBanner(root: LinearLayout, data: JSONObject) {
        val card = makeCard()
        val ecom = data.optJSONObject("ecom") ?: JSONObject()
        val crm = data.optJSONObject("crm") ?: JSONObject()
        val shop = data.optJSONObject("shop") ?: JSONObject()
        card.addView(makeTitle("Shop & E-Commerce Overview"))
        // Amounts arrive as integer cents and go through cents(), so revenue_cents 123456 shows as
        // $1234.56; an absent key reads as 0 and shows $0.00.
        card.addView(makeSubtext("Storefront Rev: ${cents(ecom.optInt("revenue_cents"))} · Open Orders: ${ecom.optInt("open_orders")}"))
        card.addView(makeSubtext("CRM Pipeline: ${cents(crm.optInt("pipeline_cents"))} · Custom A/R: ${cents(shop.optInt("open_balance_cents"))}"))
        root.addView(card)
    }

    private fun renderGlobalDepositCard(root: LinearLayout, dep: JSONObject) {
        root.addView(makeSectionHeading("Global Deposit Default ($ or %)"))
        val card = makeCard()
        card.addView(makeSubtext("Active rule: ${dep.optString("label", "No deposit")}"))
        val kinds = listOf("none", "percent", "fixed")
        // indexOf gives -1 for a missing or unknown kind, and coerceAtLeast(0) turns that into
        // position 0 ("none") instead of passing -1 to setSelection.
        val kindSpin = makeSpinner(kinds, kinds.indexOf(dep.optString("kind")).coerceAtLeast(0))
        val valueIn = makeInput("Value (e.g. 50 for % or 150.00 for $)", dep.optString("input_value"))
        val save = makeButton("Save Global Deposit", "#121417")
        save.setOnClickListener {
            // The spinner position indexes kinds directly, which holds because the adapter was
            // built from this same list; the value is passed as raw trimmed text, so any parsing
            // happens in the callback.
            callbacks.onSaveGlobalDeposit(kinds[kindSpin.selectedItemPosition], valueIn.text.toString().trim())
        }
        card.addView(kindSpin)
        card.addView(valueIn)
        card.addView(save)
        root.addView(card)
    }

    private fun renderQuoteBuilderCard(root: LinearLayout, customers: JSONArray) {
        root.addView(makeSectionHeading("Create & Email Quote (Auto-Fill Customer)"))
        val card = makeCard()
        // Position 0 is the new-customer entry, so the customer label at spinner position p comes
        // from customers[p - 1]; selectedCustomerId and the auto-fill listener both rely on this
        // offset of one.
        val labels = mutableListOf("+ New Customer")
        for (i in 0 until customers.length()) {
            val c = customers.optJSONObject(i) ?: continue
            labels.add("${c.optString("name")} (${c.optString("email")})")
        }
        val customerSpin = makeSpinner(labels, 0)
        val nameIn = makeInput("Customer Name", "")
        val emailIn = makeInput("Customer Email", "")
        val phoneIn = makeInput("Phone", "")
        // Unlike the global card's list, this one starts with "default", so a new quote begins on
        // "default" and its positions sit one higher than the global spinner's.
        val depKinds = listOf("default", "none", "percent", "fixed")
        val depKindSpin = makeSpinner(depKinds, 0)
        val depValIn = makeInput("Customer Deposit ($ or %)", "")

        // Selecting a listed customer overwrites the name, email, phone and deposit fields below;
        // selecting the new-customer entry leaves whatever was typed in place.
        bindCustomerAutoFill(
            customerSpin,
            customers,
            nameIn,
            emailIn,
            phoneIn,
            depKinds,
            depKindSpin,
            depValIn,
        )

        val notesIn = makeInput("Project Scope / Notes", "")
        val descIn = makeInput("Initial Labor Description", "Shop welding & fabrication")
        val hoursIn = makeInput("Hours", "2.0")
        val rateIn = makeInput("Hourly Rate (USD)", "85.00")
        val sendNow = CheckBox(context).apply {
            text = "Email itemized quote immediately"
            isChecked = true
        }
        val create = makeButton("Create Quote", "#C45C26")
        create.setOnClickListener {
            val customerId = selectedCustomerId(customerSpin.selectedItemPosition, customers)
            // customer_id is sent as an empty string for a new customer, otherwise as the id in
            // text form; send_now is "1" or "0" from the checkbox, and line_kind is always "labor"
            // because the form builds just one labor line.
            val payload = JSONObject()
                .put("customer_id", if (customerId > 0) customerId.toString() else "")
                .put("customer_name", nameIn.text.toString().trim())
                .put("customer_email", emailIn.text.toString().trim())
                .put("customer_phone", phoneIn.text.toString().trim())
                .put("deposit_kind", depKinds[depKindSpin.selectedItemPosition])
                .put("deposit_value", depValIn.text.toString().trim())
                .put("notes", notesIn.text.toString().trim())
                .put("line_kind", "labor")
                .put("line_description", descIn.text.toString().trim())
                .put("line_hours", hoursIn.text.toString().trim())
                .put("line_unit_price", rateIn.text.toString().trim())
                .put("send_now", if (sendNow.isChecked) "1" else "0")
            callbacks.onCreateQuote(payload)
        }
        // The order of this list is the top-to-bottom order of the form on the card.
        listOf(customerSpin, nameIn, emailIn, phoneIn, depKindSpin, depValIn, notesIn, descIn, hoursIn, rateIn, sendNow, create)
            .forEach { card.addView(it) }
        root.addView(card)
    }

    /**
     * Maps a spinner position back to a customer id: position 0, or an index with no object,
     * returns 0; otherwise it returns that customer's "id", itself 0 when absent. For example
     * position 2 reads customers[1].
     */
    private fun selectedCustomerId(position: Int, customers: JSONArray): Int {
        if (position <= 0) return 0
        val c = customers.optJSONObject(position - 1) ?: return 0
        return c.optInt("id")
    }

    private fun bindCustomerAutoFill(
        spin: Spinner,
        customers: JSONArray,
        nameIn: EditText,
        emailIn: EditText,
        phoneIn: EditText,
        depKinds: List<String>,
        depKindSpin: Spinner,
        depValIn: EditText,
    ) {
        spin.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 is the new-customer entry, so nothing is filled in for it.
                if (position <= 0) return
                val c = customers.optJSONObject(position - 1) ?: return
                nameIn.setText(c.optString("name"))
                emailIn.setText(c.optString("email"))
                phoneIn.setText(c.optString("phone"))
                // An unknown or missing deposit_kind gives -1, which falls back to "default" at
                // position 0.
                val kind = depKinds.indexOf(c.optString("deposit_kind"))
                depKindSpin.setSelection(kind.coerceAtLeast(0))
                depValIn.setText(c.optString("deposit_input"))
            }

            // Required by the interface; leaving the fields unchanged is all that is needed here.
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun renderRequestsSection(root: LinearLayout, requests: JSONArray) {
        root.addView(makeSectionHeading("Customer Quote Requests (Direct Email Reply)"))
        // Only this section draws an empty-state card; the quote, order, product and invoice
        // sections show just their heading when empty.
        if (requests.length() == 0) {
            root.addView(makeEmptyCard("No open customer quote requests."))
            return
        }
        // At most six requests are drawn; later entries, and entries that are not objects, are
        // skipped.
        for (i in 0 until requests.length().coerceAtMost(6)) {
            val r = requests.optJSONObject(i) ?: continue
            root.addView(buildRequestCard(r))
        }
    }

    private fun buildRequestCard(r: JSONObject): LinearLayout {
        val card = makeCard()
        // id and email are read from the JSON rather than an editable field, so only the subject
        // and message can be changed before the reply is sent.
        val id = r.optInt("id")
        val email = r.optString("customer_email")
        val title = r.optString("title")
        card.addView(makeTitle("#$id · ${r.optString("customer_name")}"))
        card.addView(makeSubtext("$email · ${r.optString("details")}"))
        // The subject is prefilled from the request title with a "Re: " prefix and can be edited
        // before sending.
        val subj = makeInput("Subject", "Re: $title — Example Metal Shop")
        val msg = makeInput("Write return email to customer…", "")
        val send = makeButton("Send Return Email", "#121417")
        send.setOnClickListener {
            callbacks.onReplyRequest(id, email, subj.text.toString().trim(), msg.text.toString().trim())
        }
        listOf(subj, msg, send).forEach { card.addView(it) }
        return card
    }

    private fun renderQuotesSection(root: LinearLayout, quotes: JSONArray) {
        root.addView(makeSectionHeading("Quotes"))
        // At most six quotes are shown.
        for (i in 0 until quotes.length().coerceAtMost(6)) {
            val q = quotes.optJSONObject(i) ?: continue
            root.addView(buildQuoteCard(q))
        }
    }

    private fun buildQuoteCard(q: JSONObject): LinearLayout {
        val card = makeCard()
        // Both buttons send only this id, which reads as 0 when the quote has none.
        val qid = q.optInt("id")
        card.addView(makeTitle("${q.optString("number")} · ${q.optString("customer_name")} (${q.optString("status")})"))
        card.addView(
            makeSubtext(
                "Total ${cents(q.optInt("total_cents"))} · Deposit ${cents(q.optInt("deposit_cents"))} (${q.optString("deposit_label")})",
            ),
        )
        val email = makeButton("Email Quote to Customer", "#C45C26")
        email.setOnClickListener { callbacks.onEmailQuote(qid) }
        val accept = makeButton("Accept -> Create Invoice", "#121417")
        accept.setOnClickListener { callbacks.onAcceptQuote(qid) }
        card.addView(email)
        card.addView(accept)
        return card
    }

    private fun renderOrdersSection(root: LinearLayout, orders: JSONArray) {
        root.addView(makeSectionHeading("Storefront Order Fulfillment"))
        // The status spinner offers exactly these values in this order; an order whose status is
        // not among them opens on "pending".
        val statuses = listOf("pending", "processing", "fabricated", "ready_for_pickup", "shipped", "completed")
        // At most five orders are shown, one fewer than the other lists.
        for (i in 0 until orders.length().coerceAtMost(5)) {
            val o = orders.optJSONObject(i) ?: continue
            root.addView(buildOrderCard(o, statuses))
        }
    }

    private fun buildOrderCard(o: JSONObject, statuses: List<String>): LinearLayout {
        val card = makeCard()
        val oid = o.optInt("id")
        card.addView(makeTitle("${o.optString("number")} · ${cents(o.optInt("total_cents"))}"))
        card.addView(makeSubtext("${o.optString("customer_name")} · ${o.optString("payment_status")}"))
        val statusSpin = makeSpinner(statuses, statuses.indexOf(o.optString("status")).coerceAtLeast(0))
        val tracking = makeInput("Tracking # / Rack Note", o.optString("tracking_number"))
        val update = makeButton("Update Order Status", "#121417")
        update.setOnClickListener {
            // payment_status is echoed back unchanged from the JSON, defaulting to "invoiced" when
            // absent, since the card has no control to change it.
            callbacks.onUpdateOrder(
                oid,
                statuses[statusSpin.selectedItemPosition],
                o.optString("payment_status", "invoiced"),
                tracking.text.toString().trim(),
            )
        }
        listOf(statusSpin, tracking, update).forEach { card.addView(it) }
        return card
    }

    private fun renderProductsSection(root: LinearLayout, products: JSONArray) {
        root.addView(makeSectionHeading("Inventory Quick-Stock"))
        for (i in 0 until products.length().coerceAtMost(6)) {
            // p, stock and set are fresh vals on each pass, so every card's button sends its own
            // product's id and its own stock field.
            val p = products.optJSONObject(i) ?: continue
            val card = makeCard()
            card.addView(makeTitle("${p.optString("sku")} · ${p.optString("name")}"))
            // stock_qty is shown as editable text, and an absent value appears as "0".
            val stock = makeInput("On-Hand Stock", p.optInt("stock_qty").toString())
            val set = makeButton("Set Stock", "#5C646C")
            set.setOnClickListener {
                callbacks.onSetStock(p.optInt("id"), stock.text.toString().trim())
            }
            card.addView(stock)
            card.addView(set)
            root.addView(card)
        }
    }

    private fun renderInvoicesSection(root: LinearLayout, invoices: JSONArray) {
        root.addView(makeSectionHeading("Invoices & Receipts"))
        for (i in 0 until invoices.length().coerceAtMost(6)) {
            val inv = invoices.optJSONObject(i) ?: continue
            root.addView(buildInvoiceCard(inv))
        }
    }

    private fun buildInvoiceCard(inv: JSONObject): LinearLayout {
        val card = makeCard()
        val invId = inv.optInt("id")
        // Read once so the same value drives the subtext, the test for receipt controls and the
        // prefilled amount.
        val balance = inv.optInt("balance_cents")
        card.addView(makeTitle("${inv.optString("number")} · ${inv.optString("customer_name")} (${inv.optString("status")})"))
        card.addView(makeSubtext("Total ${cents(inv.optInt("total_cents"))} · Balance ${cents(balance)}"))
        // Receipt controls appear only for a positive balance; zero or negative balance_cents
        // leaves just the open button.
        if (balance > 0) {
            // Prefills the full balance in dollars, for example 12550 cents becomes "125.50";
            // Locale.US keeps a dot as the decimal separator.
            val amt = makeInput("Receipt Amount", String.format(Locale.US, "%.2f", balance / 100.0))
            val receipt = makeButton("Record Check/Cash Receipt", "#C45C26")
            receipt.setOnClickListener {
                // The payment method and note are fixed strings; only the amount text comes from
                // the user.
                callbacks.onRecordReceipt(invId, amt.text.toString().trim(), "check", "Mobile admin")
            }
            card.addView(amt)
            card.addView(receipt)
        }
        val open = makeButton("Open Invoice / Upload Check Photo", "#121417")
        open.setOnClickListener { callbacks.onOpenInvoiceWeb(invId) }
        card.addView(open)
        return card
    }

    /**
     * setSelection runs after the adapter is set, so the index refers to an existing item; callers
     * pass an index already clamped to zero or above.
     */
    private fun makeSpinner(items: List<String>, selected: Int): Spinner =
        Spinner(context).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, items)
            setSelection(selected)
        }

    private fun makeCard(): LinearLayout {
        // Every card is full width with wrapped height, and its 10dp bottom margin separates
        // consecutive cards in the root.
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = dp(10) }
        }
    }

    private fun makeEmptyCard(message: String): LinearLayout {
        return makeCard().apply { addView(makeSubtext(message)) }
    }

    private fun makeSectionHeading(text: String): TextView {
        return TextView(context).apply {
            this.text = text
            textSize = 16f
            // Passing the current typeface keeps its family and only adds bold.
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.parseColor("#121417"))
            setPadding(0, dp(8), 0, dp(4))
        }
    }

    private fun makeTitle(text: String): TextView {
        return TextView(context).apply {
            this.text = text
            textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.parseColor("#121417"))
        }
    }

    private fun makeSubtext(text: String): TextView {
        return TextView(context).apply {
            this.text = text
            textSize = 13f
            setTextColor(Color.parseColor("#5C646C"))
            setPadding(0, dp(2), 0, dp(2))
        }
    }

    private fun makeInput(hint: String, text: String): EditText {
        return EditText(context).apply {
            this.hint = hint
            setText(text)
            textSize = 14f
        }
    }

    private fun makeButton(label: String, hex: String): Button {
        return Button(context).apply {
            text = label
            // Turns off the default all-caps styling so labels show exactly as written.
            isAllCaps = false
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor(hex))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(6) }
        }
    }

    /**
     * Divides integer cents as a double and keeps two decimals, for example 150 gives "$1.50"; a
     * negative value keeps its sign after the symbol, as "$-1.50".
     */
    private fun cents(value: Int): String =
        String.format(Locale.US, "$%.2f", value / 100.0)

    /**
     * Scales by the display density and truncates toward zero, for example 14 at density 2.625 is
     * 36.75 and becomes 36 pixels.
     */
    private fun dp(value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()
}
