/*
 * Turns incoming deep-link URLs into result objects. The password-reset link is parsed locally for
 * an id_token. The verify-email link first calls PipOidc.verifyAccount. On success it trades the
 * returned pip login token for an id token through a non-interactive login. Both methods decode
 * the whole URL before reading it.
 */
package net.pellatix.pipoidcsdk.deeplink

import android.net.Uri
import java.net.URL
import java.net.URLDecoder
import net.pellatix.pipoidcsdk.PipOidc
import net.pellatix.pipoidcsdk.client.LoginResult
import net.pellatix.pipoidcsdk.client.VerifyResult
import net.pellatix.pipoidcsdk.service.AuthorizeUrlBuilder

class DeepLinkHandler {
  fun onReceivedContinuePasswordResetUrl(url: URL): ContinuePasswordResetDeepLinkResult {
    // Decoding the full string first exposes an encoded query. For example ...%3Fid_token%3Dabc
    // becomes ?id_token=abc, which getQueryParameter can then read.
    val decodedUrl = URLDecoder.decode(url.toString(), "UTF-8")

    val idToken = Uri.parse(decodedUrl).getQueryParameter("id_token")

    // An empty or whitespace-only id_token counts the same as a missing one.
    return if (idToken.isNullOrBlank()) {
      ContinuePasswordResetDeepLinkResult.Failure("No id token found in url $url")
    } else {
      ContinuePasswordResetDeepLinkResult.Success(idToken)
    }
  }

  fun onReceivedVerifyEmailUrl(url: URL): VerifyEmailDeepLinkResult {
    val decodedUrl = URLDecoder.decode(url.toString(), "UTF-8")
    // This makes network-bound SDK calls with no thread switch, so callers should not be on the
    // main thread.
    val verifyLoginResult = PipOidc.verifyAccount(URL(decodedUrl))

    return when (verifyLoginResult) {
      is VerifyResult.Failure -> VerifyEmailDeepLinkResult.Failure(
          verifyLoginResult.message,
          verifyLoginResult.errorCode,
          verifyLoginResult.exception
      )
      is VerifyResult.Success -> {
        val loginResult = PipOidc.loginNonInteractive(
            verifyLoginResult.pipLoginToken,
            AuthorizeUrlBuilder.TokenType.PIP_LOGIN
        )

        when (loginResult) {
          is LoginResult.Success -> VerifyEmailDeepLinkResult.Success(loginResult.idToken)
          is LoginResult.Failure -> VerifyEmailDeepLinkResult.Failure(
              loginResult.message,
              loginResult.errorCode,
              loginResult.exception
          )
          else -> {
            // Any LoginResult that is neither Success nor Failure is reported with code "-1" and
            // no exception.
            VerifyEmailDeepLinkResult.Failure("Login result is not Success", "-1", null)
          }
        }

      }
      else -> {
        VerifyEmailDeepLinkResult.Failure("Verify login result is not Success", "-1", null)
      }
    }
  }
}
