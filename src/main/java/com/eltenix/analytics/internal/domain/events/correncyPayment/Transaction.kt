/*
 * Holds one product identifier and a JSON array of its transaction ids.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import org.json.JSONArray

data class Transaction(
    var productID: String,
    var transactionIds: JSONArray
)
