/*
 * Holds one company's record, serializable like the other models.
 */
package com.taldenix.labhour.models

import java.io.Serializable

/**
 * Only idCompany is fixed; every other field can be reassigned.
 */
data class Company(val idCompany: Int,
                   var name: String,
                   var cif: String,
                   var address: String,
                   var ccc: String,
                   var isCanarias: Int): Serializable {
}
