/*
 * Lists reserved people property names and finds the entry whose value matches a key, ignoring
 * case.
 */
package com.eltenix.analytics.internal.modues.people

internal enum class PeopleReservedKeys(val value: String) {
    Cheater("cheater"),
    Tester("tester");

    companion object {
        fun contains(key: String): PeopleReservedKeys? {
            return PeopleReservedKeys.values()
                .find { it.value.equals(key, true) }
        }
    }
}
