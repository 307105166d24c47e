package com.eltenix.analytics.internal.storage.sqlite

/**
 * Sealed, so every subclass must sit in this module and package.
 */
internal sealed class ColumnType
