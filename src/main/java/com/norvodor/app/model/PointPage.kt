/*
 * Holds a page of Point records; the counts default to zero and the list to an empty ArrayList.
 */
package com.norvodor.app.model

data class PointPage (
        var pageNo: Int = 0,
        var pageSize: Int = 0,
        var totalCount: Int = 0,
        var totalPageCount: Int = 0,
        var list: ArrayList<Point> = ArrayList()
        )
