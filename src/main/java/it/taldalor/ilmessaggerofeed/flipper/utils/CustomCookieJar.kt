/*
 * Connects OkHttp's cookie handling to the Android WebView CookieManager. Cookies from HTTP
 * responses are stored there. Requests read them back from the manager's header-style string.
 */
package it.taldalor.ilmessaggerofeed.flipper.utils

import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class CustomCookieJar(private val cookieManager: CookieManager) : CookieJar {

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        for (cookie in cookies) {
            cookieManager.setCookie(url.uri().toString(), cookie.toString())
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // A null cookie string gives an empty list. Entries that Cookie.parse rejects are dropped
        // by mapNotNull.
        val cookieString = cookieManager.getCookie(url.toString()) ?: return emptyList()

        // Split the string by the cookie separator ("; ")
        return cookieString.split("; ").mapNotNull { Cookie.parse(url, it) }
    }
}
