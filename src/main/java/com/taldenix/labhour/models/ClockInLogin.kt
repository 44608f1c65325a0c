/*
 * Bundles a current time string with today's and past ClockIn lists.
 */
package com.taldenix.labhour.models

import java.io.Serializable
import java.util.ArrayList

data class ClockInLogin(val currentTime: String, val today: ArrayList<ClockIn>, val history: ArrayList<ClockIn>): Serializable {
}
