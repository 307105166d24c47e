/*
 * Connects IPlatform to Google Play services and Firebase. It builds FirebaseOptions from four
 * strings, turns the repository's token results into GoogleFirebaseToken values, and checks Play
 * services availability, mapping the outcome into GoogleData. The GoogleServicesChecker repository
 * is created only when a token is first requested.
 */
package com.eltenix.push.internal.platform

import android.content.Context
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.bridge.EventsRouter
import com.eltenix.push.internal.platform.repository.FirebaseTokenResult
import com.eltenix.push.internal.platform.repository.GoogleServicesChecker
import com.eltenix.push.internal.platform.repository.PlayServicesResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseOptions

internal class Platform(private val context: Context) : IPlatform {

    /**
     * Being lazy, the checker is built on the first loadFirebaseToken call and reused after that.
     */
    private val repository by lazy { GoogleServicesChecker(context) }

    override fun loadFirebaseOptions(
        senderId: String,
        projectId: String,
        mobilesdkIdApp: String,
        currentKey: String
    ): FirebaseOptions? {
        // Any exception from the builder is logged and turned into null, which tells the caller
        // the options are unusable.
        return try {
            FirebaseOptions.Builder()
                .setGcmSenderId(senderId)
                .setProjectId(projectId)
                .setApplicationId(mobilesdkIdApp)
                .setApiKey(currentKey)
                .build()

        } catch (e: Exception) {
            EventsRouter.sendLog(DTDLogLevel.Error, "FirebaseOptionsLoader", e)
            null
        }
    }

    override fun loadFirebaseToken(fireBaseToken: (GoogleFirebaseToken) -> Unit) {
        // Each repository result maps one to one onto a GoogleFirebaseToken, which is passed to
        // the callback whenever the repository answers.
        repository.requestToken {
            when (it) {
                is FirebaseTokenResult.TokenSuccess -> { fireBaseToken(GoogleFirebaseToken.Success(it.token)) }
                is FirebaseTokenResult.TokenFailure -> fireBaseToken(GoogleFirebaseToken.Failed(it.message))
            }
        }
    }

    override fun searchGoogleServices(): GoogleData {
        val result = try {
            val code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
            // Any other code, such as missing, outdated or disabled services, counts as
            // unsupported and is included in the message.
            if (code == ConnectionResult.SUCCESS) {
                PlayServicesResult.ServicesFound
            } else {
                PlayServicesResult.ServicesError("This device is not supported. Code: $code", null)
            }
        } catch (e: Exception) {
            // An exception thrown by the availability check becomes a ServicesError that carries
            // it, so callers deal with a single failure shape.
            PlayServicesResult.ServicesError("checkPlayServices:", e)
        }
        // For example, SUCCESS gives GoogleServicesIsFound, while any other code gives
        // GoogleServicesNotFound with that code in its message and a null exception.
        return when (result) {
            is PlayServicesResult.ServicesFound -> GoogleData.GoogleServicesIsFound
            is PlayServicesResult.ServicesError -> GoogleData.GoogleServicesNotFound(
                result.message, result.exception
            )
        }
    }
}
