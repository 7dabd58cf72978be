/*
 * Declares the admin actions a screen can hand off, one method per action. Most take the same
 * arguments as the AdminClient method of similar name; onOpenInvoiceWeb has no such counterpart.
 */
package com.meldavia.admin

import org.json.JSONObject

interface AdminCallbacks {
    fun onSaveGlobalDeposit(kind: String, value: String)
    fun onReplyRequest(requestId: Int, toEmail: String, subject: String, body: String)
    fun onCreateQuote(payload: JSONObject)
    fun onEmailQuote(quoteId: Int)
    fun onAcceptQuote(quoteId: Int)
    fun onUpdateOrder(orderId: Int, status: String, payment: String, tracking: String)
    fun onSetStock(productId: Int, qty: String)
    fun onRecordReceipt(invoiceId: Int, amount: String, method: String, note: String)
    fun onOpenInvoiceWeb(invoiceId: Int)
}
