/*
 * Holds three mutable integer counts, o, e and r, each starting at zero.
 */
package com.norvodor.app.model

data class LadderDistItem (
    var o : Int = 0,
    var e : Int = 0,
    var r : Int = 0,
)
