/*
 * Packs the purchased products and their transaction ids into one subscription-history event, as
 * JSON for sending or as indented text for reading. Each Transaction becomes an object holding its
 * productID and its transactionIds array, and the timestamp is fixed when the object is built.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.events.IEncodable

import org.json.JSONArray
import org.json.JSONObject

internal class SubscriptionHistory(
    val purchaseList: List<Transaction>,
    val sessionId: Long
) : IEncodable {

    override val code: String = "sbsr"
    val timestamp: Long = System.currentTimeMillis()

    override fun getJson(): String {
        val event = JSONObject()
        event.accumulate("code", code)
        event.accumulate("timestamp", timestamp)
        event.accumulate("sessionId", sessionId)
        val transactions = JSONArray()
        // The transactions key is written even for an empty list, as an empty array; each entry
        // uses the key productID as spelled in Transaction.
        purchaseList.forEach { item ->
            val transaction = JSONObject()
            transaction.accumulate("productID", item.productID)
            transaction.accumulate("transactionIds", item.transactionIds)
            transactions.put(transaction)
        }
        event.accumulate("transactions", transactions)
        return event.toString()
    }

    override fun toString(): String {
        val builder = StringBuffer()
        builder.append("\n\t code: ${code}\n")
        builder.append("\t timestamp: $timestamp\n")
        builder.append("\t sessionId: $sessionId\n")
        // Headers for the list and for each id array print only when they have entries, so an
        // empty list yields just the code, timestamp and sessionId lines.
        if(purchaseList.isNotEmpty())
            builder.append("\t transactions: \n")
        purchaseList.forEach {
            builder.append("\t\t productID: ${it.productID}\n")
            if(it.transactionIds.length() != 0) {
                builder.append("\t\t transactionIds: \n")
            }
            for (index in 0 until it.transactionIds.length()){
                builder.append("\t\t\t ${it.transactionIds.get(index)}\n")
            }
        }
        return builder.toString()
    }

}
