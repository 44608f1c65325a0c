/*
 * Holds one user's clock-in record: start and end dates, times and coordinates, all kept as
 * strings.
 */
package com.taldenix.labhour.models

import java.io.Serializable

/**
 * Dates and times can be reassigned; the ids and coordinates stay fixed once built.
 */
data class ClockIn(val idClockIn: Int,
                   val idUser: Int,
                   var dateStart: String,
                   var dateEnd: String,
                   var timeStart: String,
                   var timeEnd: String,
                   val latitudeStart: String,
                   val latitudeEnd: String,
                   val longitudeStart: String,
                   val longitudeEnd: String): Serializable {
}
