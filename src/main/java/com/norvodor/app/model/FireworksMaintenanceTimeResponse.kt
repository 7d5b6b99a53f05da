/*
 * Carries a maintenance window as strings and as numbers, plus an availability flag defaulting to
 * false.
 */
package com.norvodor.app.model

data class FireworksMaintenanceTimeResponse(
    var startTime: String? = null,
    var endTime: String? = null,
    var remainingTime: Long =0,
    var responseLocalTime: Long =0,
    var maintenanceStartTime: Long =0,
    var maintenanceEndTime: Long =0,
    var available: Boolean = false
)
