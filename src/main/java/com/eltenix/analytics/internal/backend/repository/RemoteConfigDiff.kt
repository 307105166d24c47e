/*
 * Lists deleted and updated keys, and add appends another diff's lists.
 */
package com.eltenix.analytics.internal.backend.repository

internal data class RemoteConfigDiff(
    var deletedKeys: List<String> = mutableListOf<String>(),
    var updatedKeys: List<String> = mutableListOf<String>(),
) {

    fun add(next: RemoteConfigDiff) {
        // Each call reassigns a new list and keeps duplicates, so [a] plus [a] gives [a, a].
        deletedKeys += next.deletedKeys
        updatedKeys += next.updatedKeys
    }
}
