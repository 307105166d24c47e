/*
 * Holds one package of report data and rebuilds it from a JSONObject. decode reads each key on its
 * own and falls back to a default. The encode extension writes the fields back under the same key
 * names, leaving out null optional fields and an empty installationSource, so a round trip keeps
 * those as null or "". Report.init calls decode once for each element of its stored packages
 * array.
 */
package com.eltenix.analytics.internal.domain.events.reports

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONObject

/**
 * installationSource uses "" instead of null to mean absent, and encode writes it only when it is
 * non-empty.
 */
internal class Package(
    var language: String,
    var appVersion: String?,
    var appBuildVersion: String?,
    var sdkVersion: String,
    var sdkCodeVersion: Long,
    var bundle: String?,
    var engine: String?,
    var installationSource: String = "",
    var platformKey: String?,
    var events: List<String>?
) {

    companion object {

        /**
         * Each field is read on its own, so a missing or mistyped key only resets that field to
         * its default ("", null or 0L) and logs it (all but a missing installationSource and
         * platformKey), instead of failing the whole package.
         */
        fun decode(json: JSONObject): Package {
            val language = try {
                // get throws JSONException for a missing key, and the cast throws for
                // JSONObject.NULL or a non-string value, so both cases land in the catch.
                json.get("language") as String
            } catch (e: Exception) {
                Logger.error("", e)
                ""
            }

            val appVersion = try {
                // A cast to String? still fails on JSONObject.NULL, because that sentinel is not a
                // Kotlin null, so an explicit JSON null also ends up as null through the catch and
                // is logged.
                json.get("appVersion") as String?
            } catch (e: Exception) {
                Logger.error("", e)
                null
            }

            val appBuildVersion = try {
                json.get("appBuildVersion") as String?
            } catch (e: Exception) {
                Logger.error("", e)
                null
            }

            val sdkVersion = try {
                json.get("sdkVersion") as String
            } catch (e: Exception) {
                Logger.error("", e)
                ""
            }

            val sdkCodeVersion = try {
                json.getLong("sdkCodeVersion")
            } catch (e: Exception) {
                Logger.error("", e)
                0L
            }

            val engine = try {
                // engine is nullable in the class but is decoded as non-null, so a missing engine
                // becomes "" rather than null.
                json.get("engine") as String
            } catch (e: Exception) {
                Logger.error("", e)
                ""
            }

            val installationSource = try {
                // isNull is true both for an absent key and for JSON null, so both cases return ""
                // without an exception or a log entry.
                if (!json.isNull("installationSource")) {
                    json.get("installationSource") as String
                } else {
                    ""
                }
            } catch (e: Exception) {
                Logger.error("", e)
                ""
            }

            val bundle = try {
                json.get("bundle") as String?
            } catch (e: Exception) {
                Logger.error("", e)
                null
            }

            val platformKey = try {
                json.get("platformKey") as String?
            } catch (_: Exception) {
                null
            }

            val events = try {
                json
                    .getJSONArray("events")
                    .let { array ->
                        val eventList = mutableListOf<String>()
                        // toString on a nested JSONObject gives its serialized text, so an event
                        // such as {"name":"open"} is kept as a string that encode can parse back.
                        // A missing events key gives null, and an empty array gives an empty list.
                        for (i in 0 until array.length()) {
                            eventList.add(
                                array.get(i).toString()
                            )
                        }
                        eventList
                    }
            } catch (e: Exception) {
                Logger.error("", e)
                null
            }

            return Package(
                language = language,
                appVersion = appVersion,
                appBuildVersion = appBuildVersion,
                sdkVersion = sdkVersion,
                sdkCodeVersion = sdkCodeVersion,
                bundle = bundle,
                engine = engine,
                installationSource = installationSource,
                platformKey = platformKey,
                events = events
            )
        }
    }
}
