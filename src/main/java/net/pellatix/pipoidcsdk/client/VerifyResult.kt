/*
 * Models a verification outcome as a closed hierarchy. Success carries a login token and asks
 * Moshi for an adapter. Each Failure subclass fixes its error code from OidcErrorCode and takes a
 * message and an optional cause.
 */
package net.pellatix.pipoidcsdk.client

import com.squareup.moshi.JsonClass

/**
 * Outcome of an account verification: the pip login token, or why it failed.
 */
sealed class VerifyResult {
    @JsonClass(generateAdapter = true)
    data class Success(val pipLoginToken: String) : VerifyResult()

    sealed class Failure(val message: String, val errorCode: String, val exception: Exception?) : VerifyResult() {
        class VerificationExpiredException(message: String, exception: Exception?) :
            Failure(message, OidcErrorCode.VERIFICATION_TOKEN_EXPIRED, exception)

        class VerificationUnknownException(message: String, exception: Exception?) :
            Failure(message, OidcErrorCode.UNKNOWN_ERROR, exception)
    }
}
