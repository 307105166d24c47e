package com.eltenix.analytics.internal.platform.repository.android

/**
 * A screen size in pixels: x is the width, y the height.
 */
internal class Resolution(private val x: Int, private val y: Int) {

    fun getX(): Int = x

    fun getY(): Int = y
}
