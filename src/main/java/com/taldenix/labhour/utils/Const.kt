package com.taldenix.labhour.utils

import android.graphics.Bitmap
import com.taldenix.labhour.models.Login

// The system property labhour.baseUrl points the app at another server, such as the one in stubs/.
val BASE_URL: String = System.getProperty("labhour.baseUrl") ?: "https://api.example/Api/"
const val EMAIL_VALIDATE = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}"

/**
 * Process-wide login state; logOut sets it back to null.
 */
var userLogged: Login? = null
var bitmapToSign: Bitmap? = null
