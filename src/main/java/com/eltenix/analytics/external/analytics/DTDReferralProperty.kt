package com.eltenix.analytics.external.analytics

/**
 * The UTM fields of an install referrer.
 */
enum class DTDReferralProperty {
    Source, Medium, Campaign, Content, Term
}
