/*
 * Maps stored Long codes to level resource kinds, and fromLong throws NoSuchElementException for
 * an unknown code.
 */
package com.eltenix.analytics.internal.domain.events.currencyAccrual

enum class LevelResourceType(val value: Long) {
    Earned(0), Bought(1), Spent(2);

    companion object {
        fun fromLong(value: Long) = values().first { it.value == value }
    }
}
