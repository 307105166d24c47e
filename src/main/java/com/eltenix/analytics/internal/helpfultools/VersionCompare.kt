/*
 * Compares dot-separated version strings part by part, returning a negative, zero or positive
 * result, or null when a differing part has no digits. compare pads the shorter list with "0"
 * parts. compareVersionArrays then splits each differing part into its digits and its other
 * characters.
 */
package com.eltenix.analytics.internal.helpfultools

import kotlin.math.abs

internal class VersionCompare {
    companion object {

        /**
         * Pads the shorter string with '0' characters so the letter suffixes line up for a
         * character-by-character comparison.
         */
        private fun addZerosIfNeeded(first: String, second: String): Pair<String, String> {
            var second = second
            var first = first
            val lengthDifference = first.length - second.length
            if (lengthDifference != 0) {
                var zeros = ""
                for (i in 0 until abs(lengthDifference)) zeros += 0
                if (lengthDifference > 0) {
                    first += zeros
                } else {
                    second += zeros
                }
            }
            return Pair(first, second)
        }

        private fun compareVersionArrays(first: MutableList<String>, second: MutableList<String>): Int? {
            for ((part1, part2) in first.zip(second)) {
                if (part1 == part2) continue

                var preparedVersion1 = prepareNumAndLetters(part1)
                var preparedVersion2 = prepareNumAndLetters(part2)

                if (preparedVersion1 == null || preparedVersion2 == null) return null

                // When the digit strings differ as text, their integer values decide the part, and
                // toInt throws NumberFormatException for digits beyond Int range.
                if (preparedVersion1.first != preparedVersion2.first) {
                    return preparedVersion1.first.toInt().compareTo(preparedVersion2.first.toInt())
                }

                if (preparedVersion1.second != preparedVersion2.second) {
                    // A part without letters ranks below one with letters, so "2" is lower than
                    // "2b".
                    if (preparedVersion1.second.isEmpty()) return -1
                    if (preparedVersion2.second.isEmpty()) return 1

                    preparedVersion1 = preparedVersion1.copy(
                        second = preparedVersion1.second.lowercase()
                    )
                    preparedVersion2 = preparedVersion2.copy(
                        second = preparedVersion2.second.lowercase()
                    )

                    // Letters are compared case-insensitively. For "2b" against "2a", 'b' exceeds
                    // 'a', so a positive value is returned. Suffixes that are equal after
                    // lowercasing fall through to the next part.
                    addZerosIfNeeded(preparedVersion1.second, preparedVersion2.second).run {
                        first.zip(second).forEach {
                            val char1 = it.first
                            val char2 = it.second
                            if (char1 != char2) {
                                return char1.compareTo(char2)
                            }
                        }
                    }
                }
            }
            return 0
        }

        /**
         * Digits are gathered from anywhere in the part, so "1a2" yields numbers "12" and letters
         * "a". Null means the part has no digits at all.
         */
        private fun prepareNumAndLetters(versionVal: String): Pair<String, String>? {
            var numbers = ""
            var letters = ""
            versionVal.forEach {
                if (it.isDigit()) numbers += it else letters += it
            }
            if (numbers.isEmpty()) return null

            return Pair(numbers, letters)
        }

        fun compare(first: String, second: String): Int? {
            if (first == second) return 0

            val parts1 = first.split('.').toMutableList()
            val parts2 = second.split('.').toMutableList()

            val sizeDifference = parts1.size - parts2.size

            if (sizeDifference == 0) {
                return compareVersionArrays(parts1, parts2)
            } else {
                val zeroParts = mutableListOf<String>()
                for (i in 0 until abs(sizeDifference)) zeroParts.add("0")
                if (sizeDifference > 0) {
                    parts2.addAll(zeroParts)
                } else {
                    parts1.addAll(zeroParts)
                }
                return compareVersionArrays(parts1, parts2)
            }
        }
    }
}
