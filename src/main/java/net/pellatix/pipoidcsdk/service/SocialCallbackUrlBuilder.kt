/*
 * Builds the callback URLs for Facebook and Google social login by joining baseUrl, a fixed
 * provider path and a query string in which the state parameter carries the client id. Each cancel
 * URL is the matching error URL with a fixed reason, and the values are joined into the string as
 * given. For example, with baseUrl "B", googleCallbackSuccessUrl("c", "x") gives
 * "B/social/google?state=c&code=x".
 */
package net.pellatix.pipoidcsdk.service

import java.net.URL

class SocialCallbackUrlBuilder(private val baseUrl: String) {

    fun facebookCallbackErrorUrl(clientId: String, errorReason: String) =
            URL("$baseUrl$FACEBOOK_PATH?$STATE_PARAMETER=$clientId&$ERROR_REASON=$errorReason")

    /**
     * Facebook reports a cancel under error_reason with user_denied.
     */
    fun facebookCallbackCancelUrl(clientId: String) =
            facebookCallbackErrorUrl(clientId, "user_denied")

    fun facebookCallbackSuccessUrl(clientId: String, accessToken: String, scopes: String) =
            URL(
                    "$baseUrl$FACEBOOK_PATH?$STATE_PARAMETER=$clientId&$ACCESS_TOKEN=$accessToken&$GRANTED_SCOPES=$scopes"
            )

    fun googleCallbackErrorUrl(clientId: String, errorReason: String) =
            URL("$baseUrl$GOOGLE_PATH?$STATE_PARAMETER=$clientId&$ERROR=$errorReason")

    /**
     * Google reports a cancel under error with access_denied.
     */
    fun googleCallbackCancelUrl(clientId: String) = googleCallbackErrorUrl(clientId, "access_denied")

    fun googleCallbackSuccessUrl(clientId: String, code: String) =
            URL("$baseUrl$GOOGLE_PATH?$STATE_PARAMETER=$clientId&$CODE=$code")

    companion object {
        const val FACEBOOK_PATH = "/social/facebook"
        const val GOOGLE_PATH = "/social/google"

        const val STATE_PARAMETER = "state"
        const val ERROR_REASON = "error_reason"
        const val ACCESS_TOKEN = "access_token"
        const val GRANTED_SCOPES = "granted_scopes"
        const val CODE = "code"
        const val ERROR = "error"
    }
}
