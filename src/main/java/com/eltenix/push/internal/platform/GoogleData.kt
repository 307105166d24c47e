/*
 * Reports whether Google Play services were found, with failure details.
 */
package com.eltenix.push.internal.platform

sealed class GoogleData {
    data class GoogleServicesNotFound(val message: String, val exception: Exception?): GoogleData()
    object GoogleServicesIsFound: GoogleData()
}
