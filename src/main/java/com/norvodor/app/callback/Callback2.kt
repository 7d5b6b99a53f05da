/*
 * Callback that pairs a comparison of two positions with a selection of one.
 */
package com.norvodor.app.callback

interface Callback2 {
    fun compare(position1: Int, position2: Int): Boolean
    fun select(position: Int)
}
