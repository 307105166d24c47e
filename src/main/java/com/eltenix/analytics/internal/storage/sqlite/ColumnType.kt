/*
 * Declares a sealed base type with no members of its own.
 */
package com.eltenix.analytics.internal.storage.sqlite

sealed class ColumnType
