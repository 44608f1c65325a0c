/*
 * Same envelope as ResponseDto, except data holds a list of payloads.
 */
package com.taldenix.labhour.models

import java.util.ArrayList

data class ResponseDtoList<TYPE>(
    val message: String,
    val code: Int,
    val status: String,
    val data : ArrayList<TYPE>
)
