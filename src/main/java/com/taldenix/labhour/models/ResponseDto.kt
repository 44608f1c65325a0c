/*
 * Pairs a single payload of any type with message, code and status.
 */
package com.taldenix.labhour.models

data class ResponseDto<TYPE>(
    val message: String,
    val code: Int,
    val status: String,
    val data : TYPE
)
