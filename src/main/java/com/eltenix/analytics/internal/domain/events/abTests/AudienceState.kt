/*
 * Collects a user's audience attributes from three sources: local device data, backend user data
 * and People event data. The json getter serializes them into one JSONObject. Each setter
 * overwrites only its own group of fields, so the sources can be supplied separately and refreshed
 * by calling the setter again. For lifetime to be current, updateLifeTime must run after created
 * is set and before json is read.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.domain.events.people.People
import org.json.JSONObject
import kotlin.math.floor

class AudienceState {

    private var displayDiagonal: Double? = null
    private var country: String? = null
    private var language: String? = null
    private var source: String? = null
    private var platformKey: String? = null
    var userLevel: Int? = null

    /**
     * Only ever switched to true, by setBackendUserData when paymentsCount is positive; later
     * calls never reset it.
     */
    private var payer: Boolean = false

    private var lifetime: Long? = null
    private var created: Long? = null
    private var firstVersion: String? = null
    private var isNewUser: Boolean? = null
    private var payingCapacity: Long? = null
    private var paymentsCount: Long? = null
    private var paymentsSum: Double? = null
    private var sbsPaymentsCount: Long? = null
    private var sbsPaymentsSum: Double? = null
    private var sbsStatus: Long? = null
    private var channel: Long? = null
    private var campaign: Long? = null

    private var people: People? = null

    /**
     * Builds a new object on every read. org.json drops a key whose value is null, so unset fields
     * are absent from the output instead of appearing as null.
     */
    val json: JSONObject
        get() =
            JSONObject().apply {
                accumulate("displayDiagonal", displayDiagonal)
                accumulate("country", country)
                accumulate("language", language)
                accumulate("source", source)
                accumulate("level", userLevel)
                people?.let {
                    // People data goes in as a nested object.
                    accumulate(AudienceKeys.PL.value, JSONObject(it.getJson()))
                }
                platformKey?.let {
                    accumulate("platformKey", it)
                }
                accumulate("payingUser", payer)
                accumulate("lifetime", lifetime)
                accumulate("created", created)
                accumulate("firstVersion", firstVersion)
                accumulate("newUser", isNewUser)
                accumulate("pCapacity", payingCapacity)
                accumulate("pCount", paymentsCount)
                accumulate("pSum", paymentsSum)
                accumulate("sbsCount", sbsPaymentsCount)
                accumulate("sbsSum", sbsPaymentsSum)
                accumulate("sbsStatus", sbsStatus)
                accumulate("channel", channel)
                accumulate("campaign", campaign)
            }

    fun setAudienceLocalData(audienceLocalData: AudienceLocalData) {
        displayDiagonal = audienceLocalData.displayDiagonal
        country = audienceLocalData.country
        language = audienceLocalData.language
        source = audienceLocalData.source
        userLevel = audienceLocalData.userLevel
    }

    fun setBackendUserData(data: UserData?) {
        // A null argument leaves all backend fields unchanged.
        data ?: return

        // created is replaced only by a non-null value, while every other backend field below is
        // overwritten even with null.
        data.created?.let {
            created = it
        }
        isNewUser = data.isNewUser
        firstVersion = data.firstVersion
        payingCapacity = data.payingCapacity
        paymentsCount = data.paymentsCount
        paymentsSum = data.paymentsSum
        sbsPaymentsCount = data.sbsPaymentsCount
        sbsPaymentsSum = data.sbsPaymentsSum
        sbsStatus = data.sbsStatus
        channel = data.channel
        campaign = data.campaign

        paymentsCount?.let {
            if (it > 0) {
                payer = true
            }
        }
    }

    fun setPeopleEventData(peopleLocalData: People) {
        people = peopleLocalData
    }

    // Lifetime is the number of whole days since the user was created.
    fun updateLifeTime() {
        created?.let {
            // Example: created 36 hours ago gives 129,600,000 ms / 86,400,000 = 1.5, which is
            // floored to 1 day.
            lifetime = floor((System.currentTimeMillis() - it) / (86400 * 1000.0)).toLong()
        }
    }

    fun setPlatformKey(value: String?) {
        platformKey = value
    }
}
