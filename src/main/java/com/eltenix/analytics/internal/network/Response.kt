package com.eltenix.analytics.internal.network

/**
 * What a request gave: the body of a 200/202, or the way it failed.
 */
internal sealed class Response {
    /** Body of a 200 or 202 answer, read as UTF-8. */
    data class ResponseResult(val result: String) : Response()

    /** Any code but 200, 202 and 422. */
    data class ResponseError(val responseCode: Int, val responseMessage: String?) : Response()

    /** 422: the backend asks not to repeat the request. */
    data class DoNotRetryIdentification(val responseCode: Int) : Response()

    /** The request or the reading of its answer failed. */
    data class ResponseDataReadError(val message: String?) : Response()

    /** The URL gave no HTTP connection. */
    object ResponseConnectionNull : Response()

    /** A 200/202 answer had no input stream. */
    object ResponseInputNull : Response()
}
