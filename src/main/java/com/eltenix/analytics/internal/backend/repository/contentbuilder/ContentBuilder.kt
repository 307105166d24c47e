/*
 * Turns a JSON payload and a set of identifiers into request content for the backend. getContent
 * calls putHeaders, which always writes the device id and the encoding marker and adds each
 * optional identifier only when it is non-null. It then hands the map, the JSON and the compressor
 * to a new RequestContent. The public key constants here are also the list RequestContent uses to
 * choose which headers it base64-encodes.
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.datacompression.IDataCompressor

class ContentBuilder internal constructor(
    private var dataCompressor: IDataCompressor
) : IContentBuilder {

    /**
     * A null identifier leaves its key out entirely; for example, identifiers with only deviceId
     * and userId set give three entries: DeviceId, UserId and X-Id-Encoding.
     */
    private fun putHeaders(identifiers: Identifiers): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        headers[KEY_DEVICE_ID] = identifiers.deviceId
        if (identifiers.previousDeviceId != null) {
            headers[KEY_PREVIOUS_DEVICE_ID] = identifiers.previousDeviceId
        }
        if (identifiers.userId != null) {
            headers[KEY_USER_ID] = identifiers.userId
        }
        if (identifiers.previousUserId != null) {
            headers[KEY_PREVIOUS_USER_ID] = identifiers.previousUserId
        }
        if (identifiers.eltenixId != null) {
            // These three values are stored through toString and are not in
            // RequestContent.encodingKeys, so they are sent as plain strings.
            headers[KEY_BACKEND_DEVICE_ID] = identifiers.eltenixId.toString()
        }
        if (identifiers.crossPlatformEltenixId != null) {
            headers[KEY_BACKEND_CROSS_PLATFORM_ID] = identifiers.crossPlatformEltenixId.toString()
        }
        if (identifiers.eltenixIdTimestamp != null) {
            headers[KEY_ID_TIMESTAMP] = identifiers.eltenixIdTimestamp.toString()
        }
        if (identifiers.platformKey != null) {
            headers[KEY_PLATFORM_KEY] = identifiers.platformKey
        }
        // Written on every call, even though RequestContent encodes only the keys in its
        // encodingKeys list.
        headers[KEY_ID_ENCODING] = "base64"
        return headers
    }

    override fun getContent(json: String, ids: Identifiers): IRequestContent {
        val headers = putHeaders(ids)
        return RequestContent(json, headers, dataCompressor)
    }

    companion object {
        /**
         * RequestContent reads these public keys to decide what to encode, so renaming one changes
         * which header gets base64.
         */
        const val KEY_DEVICE_ID = "DeviceId"
        const val KEY_PREVIOUS_DEVICE_ID = "PreviousDeviceId"
        const val KEY_PLATFORM_KEY = "PlatformKey"
        const val KEY_USER_ID = "UserId"
        const val KEY_PREVIOUS_USER_ID = "PreviousUserId"
        private const val KEY_ID_ENCODING = "X-Id-Encoding"
        private const val KEY_BACKEND_DEVICE_ID = "EltenixId"
        private const val KEY_BACKEND_CROSS_PLATFORM_ID = "CrossPlatformEltenixId"
        private const val KEY_ID_TIMESTAMP = "EltenixIdTimestamp"
    }
}
