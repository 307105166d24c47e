package com.eltenix.analytics.internal.storage.sqlite

import android.content.ContentValues

import com.eltenix.analytics.internal.storage.EventParam

/**
 * Embeds list of parameters to content values object
 */
internal fun ContentValues.addValues(params: List<EventParam>): ContentValues {
    // A null inside an OrNull value is stored as SQL NULL. A later param with the same name
    // overwrites an earlier one.
    params.forEach {
        when(val value = it.value) {
            is SqlValue.Int -> put(it.name, value.anInt)
            is SqlValue.Long -> put(it.name, value.aLong)
            is SqlValue.Double -> put(it.name, value.aDouble)
            is SqlValue.Boolean -> put(it.name, value.aBoolean)
            is SqlValue.String -> put(it.name, value.string)
            is SqlValue.IntOrNull -> put(it.name, value.anInt)
            is SqlValue.LongOrNull -> put(it.name, value.aLong)
            is SqlValue.DoubleOrNull -> put(it.name, value.aDouble)
            is SqlValue.StringOrNull -> put(it.name, value.string)
        }
    }
    // Returns the same object, so calls can be chained.
    return this
}

/**
 * Converts list of parameters to array of string values
 */
fun List<EventParam>.toStringArray(): Array<String> {
    val array = mutableListOf<String>()

    // Booleans become "1"/"0", matching the integer stored for them. A null OrNull value has no
    // arg, as createSelection matches it with IS NULL. Output order follows the list, so it lines
    // up with createSelection placeholders.
    forEach {
        if (it.value.isNull()) return@forEach
        when(val value = it.value){
            is SqlValue.Int -> array.add(value.anInt.toString())
            is SqlValue.Long -> array.add(value.aLong.toString())
            is SqlValue.Double -> array.add(value.aDouble.toString())
            is SqlValue.Boolean -> array.add(if (value.aBoolean) "1" else "0")
            is SqlValue.String -> array.add(value.string)
            is SqlValue.IntOrNull -> array.add(value.anInt.toString())
            is SqlValue.LongOrNull -> array.add(value.aLong.toString())
            is SqlValue.DoubleOrNull -> array.add(value.aDouble.toString())
            is SqlValue.StringOrNull -> array.add(value.string.toString())
        }
    }
    return array.toTypedArray()
}

/**
 * True for a nullable value that holds null.
 */
internal fun SqlValue.isNull() = this is SqlValue.IntOrNull && anInt == null || this is SqlValue.LongOrNull && aLong == null ||
    this is SqlValue.DoubleOrNull && aDouble == null || this is SqlValue.StringOrNull && string == null
