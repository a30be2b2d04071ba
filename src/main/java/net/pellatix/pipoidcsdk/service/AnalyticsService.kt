/*
 * Turns the login-type cookie from a redirect's cookie string into a nested identity event for the
 * delegate. It returns false when there is no cookie string or no login-type cookie.
 */
package net.pellatix.pipoidcsdk.service

class AnalyticsService(private val analyticsDelegate: AnalyticsDelegate?) {

    fun publishLoginTypeEvent(cookieString: String?, clientId: String): Boolean {
        // For example, "a=1; x-oidcp-logintype=email" yields "email". A repeated name keeps its
        // last value.
        val loginType = cookieString?.split(";")
            ?.map { it.split("=").map(String::trim) }
            ?.associate { it.first() to it.last() }
            ?.get(LOGIN_TYPE_COOKIE) ?: return false

        analyticsDelegate?.onAnalyticsEvent(listOf(mapOf(IDENTITY to mapOf(CLIENT_ID to clientId,
            LOGIN_TYPE to loginType))))
        return true
    }

    companion object {
        const val LOGIN_TYPE = "login_type"
        const val LOGIN_TYPE_COOKIE = "x-oidcp-logintype"
        const val IDENTITY = "identity"
        const val CLIENT_ID = "client_id"
    }
}
