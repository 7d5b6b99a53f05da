/*
 * Holds three nullable int arrays; data-class equality compares arrays by reference, not by their
 * contents.
 */
package com.norvodor.app.model

data class SnailRecordModel (
    var p1: IntArray? = null,
    var p2: IntArray? = null,
    var p3: IntArray? = null,
)
