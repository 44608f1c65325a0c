/*
 * Holds a signed-in user's identity, permission, token, company and clock-in state as one object.
 */
package com.taldenix.labhour.models

import java.io.Serializable

/**
 * Serializing it also writes company and clockIn, so their types must be Serializable too.
 */
data class Login(
        var email : String,
        val idUser: Int,
        val idCompany: Int,
        val idPermission: Int,
        var name: String,
        var surname: String,
        var naf: String,
        var dni: String,
        val permission: String,
        val token: String,
        val firstLogin: Boolean,
        val validateAccountCode : Int,
        var company: Company,
        val deleted: Boolean,
        val clockIn: ClockInLogin
) : Serializable
