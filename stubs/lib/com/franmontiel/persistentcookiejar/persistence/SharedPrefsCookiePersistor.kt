// Stand-in for the PersistentCookieJar library's persistor: cookies kept in their own shared
// preferences, keyed by their address and name.
package com.franmontiel.persistentcookiejar.persistence

import android.content.Context
import okhttp3.Cookie
import okhttp3.HttpUrl

class SharedPrefsCookiePersistor(context: Context) {
    private val preferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE)

    /**
     * Always keys with https, unlike the library, which uses http for cookies that are not secure.
     */
    private fun key(cookie: Cookie) = "https://${cookie.domain()}${cookie.path()}|${cookie.name()}"

    fun loadAll(): List<Cookie> = preferences.all.mapNotNull { (key, value) ->
        HttpUrl.parse(key.substringBefore('|'))?.let { Cookie.parse(it, value as String) }
    }

    fun saveAll(cookies: Collection<Cookie>) {
        val editor = preferences.edit()
        cookies.forEach { editor.putString(key(it), it.toString()) }
        editor.apply()
    }

    fun removeAll(cookies: Collection<Cookie>) {
        val editor = preferences.edit()
        cookies.forEach { editor.remove(key(it)) }
        editor.apply()
    }
}
