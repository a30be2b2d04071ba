/*
 * Callback for code that consumes a deep-link login, receiving either an id token or a failure.
 */
package net.pellatix.pipoidcsdk.deeplink

interface DeepLinkLoginHandler {
  fun onDeeplinkLoginSuccess(idToken: String)
  fun onDeeplinkLoginFailure(reason: DeepLinkLoginFailure)

  data class DeepLinkLoginFailure(
    val message: String
  )
}
