package com.eltenix.analytics.external.analytics

/**
 * How currency was accrued; value is the code stored in the database (as LevelResourceType).
 */
enum class DTDAccrualType(val value: Long) {
    Earned(0), Bought(1)
}

/**
 * The accrual type stored under [value]; throws NoSuchElementException for an unknown code.
 */
fun getAccrualType(value: Long): DTDAccrualType = DTDAccrualType.values().first { it.value == value }

@JvmName("toAccrualType")
fun Long.getAccrualType(): DTDAccrualType = getAccrualType(this)
