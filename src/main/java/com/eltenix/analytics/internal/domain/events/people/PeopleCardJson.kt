/*
 * Converts people properties and changed-key lists between Kotlin collections and org.json text.
 * Stored properties are a JSON array of one-key objects, which fromJson reads back into a map.
 * jsonForSending builds one flat object from the same map. getChangedKeys reverses the string-list
 * encoder, and parsed booleans go through addPeopleParameterCheater.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.modues.people.PeopleReservedKeys
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * For example, [a, b] becomes ["a","b"]. An empty list gives "[]", which getChangedKeys reads back
 * as an empty list.
 */
internal fun json(properties: List<String>): String {
    val array = JSONArray()
    properties.forEach {
        array.put(it)
    }
    return array.toString()
}

/**
 * Output follows the map's iteration order. For example, name to String "Ann" and age to Long 3
 * gives [{"name":"Ann"},{"age":3}]. An empty map gives "[]", and PeopleParameterEmpty is written
 * as JSON null.
 */
fun json(properties: Map<String, PeopleParameter>): String {
    val array = JSONArray()
    properties.forEach {
        val key = it.key
        val value = it.value
        when (value) {
            is PeopleParameterString -> {
                array.put(JSONObject().accumulate(key, value.value))
            }
            is PeopleParameterLong -> {
                array.put(JSONObject().accumulate(key, value.value))
            }
            is PeopleParameterBoolean -> {
                array.put(JSONObject().accumulate(key, value.value))
            }
            is PeopleParameterDouble -> {
                array.put(JSONObject().accumulate(key, value.value))
            }
            is PeopleParameterEmpty -> {
                array.put(JSONObject().accumulate(key, JSONObject.NULL))
            }
        }
    }
    return array.toString()
}

/**
 * Map keys are unique, so each accumulate call lands on a new key and every value stays a scalar
 * instead of becoming an array.
 */
@Throws(JSONException::class)
fun jsonForSending(properties: Map<String, PeopleParameter>): JSONObject {
    val jsonObject = JSONObject()
    properties.forEach {
        val key = it.key
        val value = it.value
        when (value) {
            is PeopleParameterString -> {
                jsonObject.accumulate(key, value.value)
            }
            is PeopleParameterLong -> {
                jsonObject.accumulate(key, value.value)
            }
            is PeopleParameterBoolean -> {
                jsonObject.accumulate(key, value.value)
            }
            is PeopleParameterDouble -> {
                jsonObject.accumulate(key, value.value)
            }
            is PeopleParameterEmpty -> {
                jsonObject.accumulate(key, JSONObject.NULL)
            }
        }
    }
    return jsonObject
}

fun fromJson(json: String): MutableMap<String, PeopleParameter> {
    val properties = mutableMapOf<String, PeopleParameter>()

    // An empty string and "[]" return an empty map. Any other malformed text makes JSONArray throw
    // JSONException.
    if (json != "" && json != "[]") {
        val array = JSONArray(json)
        val size = array.length()
        for (i in 0 until size) {
            // Each element must be a JSONObject, or the cast throws. An object with several keys
            // adds all of them, and a key seen again later overwrites the earlier entry.
            val property = array[i] as JSONObject
            val keys = property.keys()

            while (keys.hasNext()) {
                val key = keys.next()
                // isNull is checked first, so a JSON null becomes PeopleParameterEmpty instead of
                // reaching the type switch.
                if (property.isNull(key)) {
                    properties[key] = PeopleParameterEmpty()
                } else {
                    // Values of any other type, such as nested objects or arrays, fall through
                    // without adding an entry.
                    when (val value = property[key]) {
                        is Double -> {
                            properties[key] = PeopleParameterDouble(value)
                        }
                        is Long -> {
                            properties[key] = PeopleParameterLong(value)
                        }
                        is Boolean -> {
                            addPeopleParameterCheater(key, value, properties)
                        }
                        is String -> {
                            properties[key] = PeopleParameterString(value)
                        }
                        is Int -> {
                            properties[key] = PeopleParameterLong(value.toLong())
                        }
                    }
                }
            }
        }
    }
    return properties
}

internal fun getChangedKeys(json: String): MutableList<String> {
    val list = mutableListOf<String>()
    // Only the empty string is handled here. "[]" gives an empty list through the loop, and a
    // non-string element fails the cast.
    if (json == "") {
        return list
    }
    val array = JSONArray(json)
    val size = array.length()
    for (i in 0 until size) {
        list.add(array[i] as String)
    }
    return list
}

internal fun addPeopleParameterCheater(
    key: String,
    value: Any,
    properties: MutableMap<String, PeopleParameter>
) {
    // Stores the value as a PeopleParameterBoolean and throws if it is not a Boolean. The reserved
    // Cheater key has a branch of its own.
    when (key) {
        PeopleReservedKeys.Cheater.value -> {
            if (!(value as Boolean))
                properties[key] = PeopleParameterBoolean(false)
            else
                properties[key] = PeopleParameterBoolean(true)
        }
        else -> {
            properties[key] = PeopleParameterBoolean(value as Boolean)
        }
    }
}
