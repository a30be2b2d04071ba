/*
 * Outcome of a verify-email link: an id token, or the message, code and optional exception of the
 * failed step.
 */
package net.pellatix.pipoidcsdk.deeplink

sealed class VerifyEmailDeepLinkResult {
  data class Success(val idToken: String) : VerifyEmailDeepLinkResult()
  data class Failure(
    val errorMessage: String,
    val errorCode: String,
    val e: Exception?
  ) : VerifyEmailDeepLinkResult()
}
