/*
 * Sends one HTTP request built from a URL source and request content, and turns the outcome into a
 * Response value. send opens the connection, sets timeouts and the method, and for POST calls
 * writePostData to set headers and write the body before connecting. The status code then picks
 * the Response kind, and 200 or 202 bodies are read into a UTF-8 string by read via parseResult.
 * send sets urlForLog before writePostData builds the debug log, so the log shows this request's
 * URL. Any exception becomes a read-error response, and the finally block closes the matching
 * stream and disconnects.
 */
package com.eltenix.analytics.internal.network.request.platform

import com.eltenix.analytics.internal.backend.repository.contentbuilder.IContentData
import com.eltenix.analytics.internal.backend.repository.contentbuilder.IRequestContent
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.network.IRequest
import com.eltenix.analytics.internal.network.Response
import com.eltenix.analytics.internal.network.request.RequestType
import com.eltenix.analytics.internal.utils.JsonPretty
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

internal class PlatformRequest(
    private val urlBuilder: IUrl,
    private val type: RequestType,
    private val requestContent: IRequestContent,
    private val requestIdentifier: String,
) : IRequest {

    companion object {
        /**
         * Both values are in milliseconds: 10 s to wait for data and 60 s to establish the
         * connection.
         */
        private const val READ_TIMEOUT_MS = 10000
        private const val CONNECTION_TIMEOUT_MS = 60000
        private const val DEFAULT_BUFFER_SIZE = 4096
        private const val GET_REQUEST = "GET"
        private const val POST_REQUEST = "POST"
    }

    /**
     * Stays null until send assigns it, so aggregateLogString only shows a URL when called after
     * that point.
     */
    private var urlForLog: URL? = null

    private fun aggregateLogString(
        type: RequestType,
        content: IRequestContent,
        contentType: String,
    ): String {
        val headersLogStr = content.header.map {
            "\t\t${it.key}: ${it.value}"
        }.joinToString(",\n")

        val encodeHeadersLogStr = content.base64Headers.map {
            "\t\t${it.key}: ${it.value}"
        }.joinToString(",\n")

        // An empty identifier drops the whole UUID line instead of printing an empty value.
        val contentUUIDLog =
            if (requestIdentifier.isNotEmpty()) " Content UUID: ${requestIdentifier}\n" else ""

        return "[Network Module] \n Method: ${type.name}\n" +
                " URL: ${this.urlForLog}\n" +
                " Content-type: $contentType\n" +
                " Headers: \n$headersLogStr\n" +
                " EncodedHeaders: \n$encodeHeadersLogStr\n" +
                contentUUIDLog +
                " Content: ${JsonPretty.toPrettyJson(content.prettyJson)}\n"
    }

    private fun parseResult(stream: InputStream): Response {
        return try {
            Response.ResponseResult(read(stream))
        } catch (e: IOException) {
            Response.ResponseDataReadError(e.message)
        }

    }

    @Throws(IOException::class)
    private fun read(stream: InputStream): String {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        val byteArrayOutputStream = ByteArrayOutputStream()
        var nRead: Int
        // The loop stops on any result not above 0, that is -1 at end of stream or a 0-byte read;
        // a 5000-byte body is copied as 4096 then 904 bytes.
        while (stream.read(buffer).also { nRead = it } > 0) {
            byteArrayOutputStream.write(buffer, 0, nRead)
        }
        val data = byteArrayOutputStream.toByteArray()
        return String(data, Charsets.UTF_8)
    }

    private fun writePostData(
        connection: HttpURLConnection,
        type: RequestType,
    ) {
        // With empty content, a POST goes out with no body, no Content-type and no doOutput set.
        if (requestContent.isEmpty) {
            return
        }
        val content: IContentData = requestContent.content
        // A conversion message is only logged as a warning; the content data is still sent below.
        content.exceptionMessage?.let {
            Logger.warning("$it Try sent raw json")
        }

        // Headers must be set before outputStream is first requested, because the connection is
        // opened at that point and properties can no longer change.
        connection.setRequestProperty("Content-type", content.contentType)
        requestContent.base64Headers.keys.forEach {
            connection.setRequestProperty(it, requestContent.base64Headers[it])
        }

        Logger.debug(aggregateLogString(type, requestContent, content.contentType))

        connection.doOutput = true
        connection.outputStream.write(content.data)
        connection.outputStream.flush()
        connection.outputStream.close()
    }

    override fun send(): Response {
        var urlConnection: HttpURLConnection? = null

        try {
            val url = urlBuilder.url
            urlForLog = url
            val connection = url.openConnection()
            urlConnection = connection as? HttpURLConnection

            return if (urlConnection != null) {
                urlConnection.readTimeout = READ_TIMEOUT_MS
                urlConnection.connectTimeout = CONNECTION_TIMEOUT_MS

                if (type == RequestType.POST) {
                    urlConnection.requestMethod = POST_REQUEST
                    writePostData(urlConnection, type)
                } else {
                    urlConnection.requestMethod = GET_REQUEST
                }

                // For a POST with a body, writing already opened the connection, so this call has
                // no further effect; for GET and empty POST it opens the connection here.
                urlConnection.connect()

                when {
                    // 422 is checked first and returns without reading any body.
                    urlConnection.responseCode == 422 -> {
                        Response.DoNotRetryIdentification(urlConnection.responseCode)
                    }

                    // Only 200 and 202 read a body; other 2xx codes such as 204 fall through to
                    // ResponseError.
                    urlConnection.responseCode == 200 || urlConnection.responseCode == 202 -> {
                        val inputStream = urlConnection.inputStream
                        if (inputStream != null) {
                            parseResult(inputStream)
                        } else {
                            Response.ResponseInputNull
                        }
                    }

                    else -> Response.ResponseError(
                        urlConnection.responseCode,
                        urlConnection.responseMessage
                    )
                }
            } else {
                Response.ResponseConnectionNull
            }
        } catch (e: Exception) {
            // The finally block still runs after this return, so disconnect is called a second
            // time there.
            urlConnection?.disconnect()
            return Response.ResponseDataReadError(e.message)
        } finally {
            if (urlConnection != null) {
                try {
                    // Responses of 400 and above keep their body in errorStream, so that stream is
                    // closed instead of inputStream. Reading responseCode here can throw again
                    // after a failure, which the surrounding catch absorbs.
                    if (urlConnection.responseCode >= 400) {
                        urlConnection.errorStream?.close()
                    } else {
                        urlConnection.inputStream?.close()
                    }
                } catch (e: Exception) {
                    // Closing the stream is best effort
                }
                urlConnection.disconnect()
            }
        }
    }
}
