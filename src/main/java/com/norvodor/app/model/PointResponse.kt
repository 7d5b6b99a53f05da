/*
 * Pairs a page of point records with today's point total.
 */
package com.norvodor.app.model

data class PointResponse(var page: PointPage, var todayPoint: Long)
