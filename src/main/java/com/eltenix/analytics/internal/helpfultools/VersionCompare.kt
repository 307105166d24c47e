package com.eltenix.analytics.internal.helpfultools

import kotlin.math.abs

internal class VersionCompare {
    companion object {

        private fun addZerosIfNeeded(first: String, second: String): Pair<String, String> {
            var second = second
            var first = first
            val sizeElement = first.length - second.length
            if (sizeElement != 0) {
                var addStr = ""
                for (i in 0 until abs(sizeElement)) addStr += 0
                if (sizeElement > 0) {
                    first += addStr
                } else {
                    second += addStr
                }
            }
            return Pair(first, second)
        }

        private fun compareVersionArrays(first: MutableList<String>, second: MutableList<String>): Int? {
            for ((b1, b2) in first.zip(second)) {
                if (b1 == b2) continue

                var preparedVersion1 = prepareNumAndLetters(b1)
                var preparedVersion2 = prepareNumAndLetters(b2)

                if (preparedVersion1 == null || preparedVersion2 == null) return null

                if (preparedVersion1.first != preparedVersion2.first) {
                    return preparedVersion1.first.toInt().compareTo(preparedVersion2.first.toInt())
                }

                if (preparedVersion1.second != preparedVersion2.second) {
                    if (preparedVersion1.second.isEmpty()) return -1
                    if (preparedVersion2.second.isEmpty()) return 1

                    preparedVersion1 = preparedVersion1.copy(
                        second = preparedVersion1.second.lowercase()
                    )
                    preparedVersion2 = preparedVersion2.copy(
                        second = preparedVersion2.second.lowercase()
                    )

                    addZerosIfNeeded(preparedVersion1.second, preparedVersion2.second).run {
                        first.zip(second).forEach {
                            val a = it.first
                            val b = it.second
                            if (a != b) {
                                return a.compareTo(b)
                            }
                        }
                    }
                }
            }
            return 0
        }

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

            val arrayPreparedVersion1 = first.split('.').toMutableList()
            val arrayPreparedVersion2 = second.split('.').toMutableList()

            val sizeElement = arrayPreparedVersion1.size - arrayPreparedVersion2.size

            if (sizeElement == 0) {
                return compareVersionArrays(arrayPreparedVersion1, arrayPreparedVersion2)
            } else {
                val arrayRepair = mutableListOf<String>()
                for (i in 0 until abs(sizeElement)) arrayRepair.add("0")
                if (sizeElement > 0) {
                    arrayPreparedVersion2.addAll(arrayRepair)
                } else {
                    arrayPreparedVersion1.addAll(arrayRepair)
                }
                return compareVersionArrays(arrayPreparedVersion1, arrayPreparedVersion2)
            }
        }
    }
}
