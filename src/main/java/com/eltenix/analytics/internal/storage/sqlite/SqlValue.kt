/*
 * Tags one SQLite value with its Kotlin type, as a data class per type; each OrNull variant also
 * accepts null, while the plain ones do not.
 */
package com.eltenix.analytics.internal.storage.sqlite

sealed class SqlValue {
    data class LongOrNull(val aLong: kotlin.Long?) : SqlValue()
    data class StringOrNull(val string: kotlin.String?) : SqlValue()
    data class DoubleOrNull(val aDouble: kotlin.Double?) : SqlValue()
    data class IntOrNull(val anInt: kotlin.Int?) : SqlValue()
    data class Long(val aLong: kotlin.Long) : SqlValue()
    data class String(val string: kotlin.String) : SqlValue()
    data class Double(val aDouble: kotlin.Double) : SqlValue()
    data class Int(val anInt: kotlin.Int) : SqlValue()
    /**
     * Boolean alone has no nullable variant.
     */
    data class Boolean(val aBoolean: kotlin.Boolean) : SqlValue()
}
