/*
 * Wraps an error code string. The companion holds the known codes, including a catch-all named
 * UNKNOWN_ERROR.
 */
package net.pellatix.pipoidcsdk.client

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class OidcErrorCode(
    val errorCode: String
) {
    companion object {
        const val NOT_LOGGED_IN = "OIDC-001"
        const val VERIFICATION_TOKEN_EXPIRED = "OIDC-046"
        const val VERIFICATION_TOKEN_INVALID = "OIDC-047"
        const val UNKNOWN_ERROR = "OIDC-999"
    }
}
