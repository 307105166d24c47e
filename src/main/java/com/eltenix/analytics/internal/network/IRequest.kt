package com.eltenix.analytics.internal.network

/**
 * One built request; send runs it on the calling thread.
 */
internal interface IRequest {
    fun send(): Response
}
