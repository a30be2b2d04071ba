/*
 * Outcome of a password-reset link: either the id token found or a failure message.
 */
package net.pellatix.pipoidcsdk.deeplink

sealed class ContinuePasswordResetDeepLinkResult {
    data class Success(val idToken: String) : ContinuePasswordResetDeepLinkResult()
    data class Failure(val message: String) : ContinuePasswordResetDeepLinkResult()
}
