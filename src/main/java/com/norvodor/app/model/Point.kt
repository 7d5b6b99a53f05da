/*
 * Holds one point record; relatedAction has no default, so it is the only argument every
 * constructor call must supply.
 */
package com.norvodor.app.model

data class Point (
        var lastDateTime: String? = null,
        var content: String? = null,
        var getPoint: Int = 0,
        var usePoint: Int = 0,
        var relatedTable: String? = null,
        var relatedId:String? = null,
        var relatedAction: String,
        var count: Int = 0
        )
