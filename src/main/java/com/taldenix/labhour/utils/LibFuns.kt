/*
 * Gathers shared helpers for hashing, saving a bitmap to the cache, toasts, email checks,
 * preference writes, building the Retrofit client and logging out. Session state lives in the
 * private "SHARED_PREFERENCES" file. putStringPref writes the "token" key there, the interceptor
 * from buildApiClient reads it on every request, and logOut and logOutFirst blank it once the
 * server confirms. buildApiClient builds a new client on each call, but cookies carry over between
 * clients because the cookie jar stores them in shared preferences. If building fails it returns
 * null, and the callers here use safe calls, so the request is silently skipped.
 */
package com.taldenix.labhour.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.taldenix.labhour.R
import com.taldenix.labhour.models.ResponseDto
import com.muddzdev.styleabletoastlibrary.StyleableToast
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Calcula el hash de un string con el tipo deseado.
 * @param type Tipo de hasheo ("SHA-1", "SHA-256", etc)
 * @param input El contenido que se debe hashear
 * @return El contenido hasheado
 */
fun hashString(type: String, input: String): String {
    val HEX_CHARS = "0123456789ABCDEF"
    val bytes = MessageDigest
        .getInstance(type)
        .digest(input.toByteArray())
    val result = StringBuilder(bytes.size * 2)

    bytes.forEach {
        // toInt sign-extends the byte, so 0xAB becomes -85 (0xFFFFFFAB). Masking with 0x0f after
        // shr 4 keeps only the high nibble 0xA, and the second mask keeps 0xB, which gives "AB".
        val i = it.toInt()
        result.append(HEX_CHARS[i shr 4 and 0x0f])
        result.append(HEX_CHARS[i and 0x0f])
    }

    return result.toString()
}

fun savebitmap(bmp: Bitmap, context: Context): File? {
    val cacheDirectory = context.cacheDir
    var outStream: OutputStream? = null
    // The file name embeds the bitmap's toString() text, so saving the same Bitmap object again
    // overwrites the same file.
    val file = File(cacheDirectory, "bmp$bmp.jpg")
    try {
        outStream = FileOutputStream(file)
        bmp.compress(Bitmap.CompressFormat.JPEG, 50, outStream)
        outStream.close()
    } catch (e: IOException) {
        e.printStackTrace()
        return null
    }
    return file
}

fun logOut(context: Context) {
    val api = buildApiClient(context)

    // If the client could not be built, api is null and nothing is sent, not even the failure
    // toast.
    api?.getLogOut()?.enqueue(object : Callback<ResponseDto<String>> {
        override fun onResponse(call: Call<ResponseDto<String>>, response: Response<ResponseDto<String>>) {
            val body = response.body()
            // Only a body with code 0 clears the session. A null body or any other code leaves
            // userLogged and the token in place and shows no message.
            if (body != null && body.code == 0) {
                userLogged = null
                putStringPref("token", "", context)
            }
        }

        // This runs on network errors or when the reply cannot be processed, not when the server
        // returns an error code.
        override fun onFailure(call: Call<ResponseDto<String>>, t: Throwable) {
            val errorMessage = context.getString(R.string.error_server)
            showFailToast(errorMessage, context)
        }
    })
}

/**
 * Sends the same request as logOut, but on success it blanks only the stored token and keeps
 * userLogged.
 */
fun logOutFirst(context: Context) {
    val api = buildApiClient(context)

    api?.getLogOut()?.enqueue(object : Callback<ResponseDto<String>> {
        override fun onResponse(call: Call<ResponseDto<String>>, response: Response<ResponseDto<String>>) {
            val body = response.body()
            if (body != null && body.code == 0) {
                putStringPref("token", "", context)
            }
        }

        override fun onFailure(call: Call<ResponseDto<String>>, t: Throwable) {
            val errorMessage = context.getString(R.string.error_server)
            showFailToast(errorMessage, context)
        }
    })
}

fun showFailToast(message: String, context: Context) {
    StyleableToast.Builder(context)
        .text(message)
        .textColor(Color.WHITE)
        .backgroundColor(context.resources.getColor(R.color.Pink))
        .show()
}

fun showSuccessToast(message: String, context: Context) {
    StyleableToast.Builder(context)
        .text(message)
        .textColor(Color.WHITE)
        .backgroundColor(context.resources.getColor(R.color.greenConfirm))
        .show()
}

fun isEmailValid(emailString: String): Boolean {
    return Regex(EMAIL_VALIDATE).matches(emailString.trim())
}

/**
 * Writes into the same preferences file that the request interceptor reads. apply saves to disk
 * asynchronously, but later reads see the new value at once.
 */
fun putStringPref(tag: String, value: String, context: Context) {
    val sharedPreferences = context.getSharedPreferences(
        "SHARED_PREFERENCES",
        Context.MODE_PRIVATE
    )
    val editor = sharedPreferences.edit()
    editor.putString(tag, value)
    editor.apply()
}

fun putIntPref(tag: String, value: Int, context: Context) {
    val sharedPreferences = context.getSharedPreferences(
        "SHARED_PREFERENCES",
        Context.MODE_PRIVATE
    )
    val editor = sharedPreferences.edit()
    editor.putInt(tag, value)
    editor.apply()
}

fun buildApiClient(context: Context): Api? {
    val builder: OkHttpClient.Builder = OkHttpClient.Builder()
    try {
        // Se crea un TrustManager que no lee los certificados de las autoridades certificadoras
        val trustAllCerts = arrayOf<TrustManager>(object : X509TrustManager {
            @Throws(CertificateException::class)
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            }

            @Throws(CertificateException::class)
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> {
                return arrayOf()
            }
        })

        // Se inicializa un SSLContext con ese trust manager; el cliente no lo usa
        val sslContext = SSLContext.getInstance("SSL")
        sslContext.init(null, trustAllCerts, SecureRandom())

        val cookieJar: PersistentCookieJar =
            PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(context))

        // These 90-second limits for connecting, reading and writing apply to every call made
        // through this client.
        builder.connectTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .addInterceptor(object : Interceptor {
                // The token is read on each request rather than once at build time, so blanking it
                // in logOut takes effect on the next call from an existing client.
                override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                    val original = chain.request()

                    //Request customization: add request headers
                    val sharedPreferences = context.getSharedPreferences(
                        "SHARED_PREFERENCES",
                        Context.MODE_PRIVATE
                    )
                    // A missing key defaults to the empty string, which counts as no token, so
                    // only the Accept header is added.
                    val token = sharedPreferences.getString("token", "")
                    val requestBuilder: Request.Builder
                    if (token != "") {
                        requestBuilder = original.newBuilder()
                            .header("token", token as String)
                            .header("Accept", "application/json")
                            .method(original.method(), original.body())
                    } else {
                        requestBuilder = original.newBuilder()
                            .header("Accept", "application/json")
                            .method(original.method(), original.body())
                    }


                    val request: Request = requestBuilder.build()
                    return chain.proceed(request)
                }
            })

        val gson: Gson = GsonBuilder().setLenient().create()

        // Retrofit rejects a base URL that does not end in a slash. That exception reaches the
        // catch below, and the function then returns null.
        val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(builder.cookieJar(cookieJar).build())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        return retrofit.create(Api::class.java)
    } catch (e: Exception) {
        Log.e("ServiceGenerator", "No se ha podido generar correctamente retrofit")
        Log.e("ServiceGenerator", "Excepción obtenida: $e")
    }

    return null
}
