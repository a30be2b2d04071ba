/*
 * Acts as the single entry point of an OIDC login SDK. `init` stores the client id and base URL
 * and builds the web view builder, REST client, social callback URL builder and analytics service
 * that the other methods depend on. Most public methods first confirm that `init` ran, by checking
 * for a non-blank client id. The login methods then build an authorize URL with
 * `AuthorizeUrlBuilder` and hand it to a WebView or to the REST client. Social sign-in results
 * become callback URLs loaded into the login WebView, and native login wraps an authorize response
 * in a TV login activity intent.
 */
package net.pellatix.pipoidcsdk

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.webkit.WebView
import net.pellatix.pipoidcsdk.client.LoginResult
import net.pellatix.pipoidcsdk.client.OidcRestClient
import net.pellatix.pipoidcsdk.client.VerifyResult
import net.pellatix.pipoidcsdk.deeplink.ContinuePasswordResetDeepLinkResult
import net.pellatix.pipoidcsdk.deeplink.DeepLinkHandler
import net.pellatix.pipoidcsdk.deeplink.VerifyEmailDeepLinkResult
import net.pellatix.pipoidcsdk.service.AnalyticsDelegate
import net.pellatix.pipoidcsdk.service.AnalyticsService
import net.pellatix.pipoidcsdk.service.AuthorizeUrlBuilder
import net.pellatix.pipoidcsdk.service.OidcWebViewBuilder
import net.pellatix.pipoidcsdk.service.SocialCallbackUrlBuilder
import net.pellatix.pipoidcsdk.client.NativeAuthorize
import net.pellatix.pipoidcsdk.tv.PipOidcTvLoginActivity
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL

object PipOidc {

    /**
     * Tag shared by every `Log` call in this object.
     */
    const val LOG_TAG = "PIPOIDC_MODULE"

    /**
     * These three are assigned only in `init`, and the public methods that use them call the init
     * guard first. Without that guard, they would fail with an uninitialized-property exception
     * instead.
     */
    private lateinit var socialCallbackUrlBuilder: SocialCallbackUrlBuilder
    private lateinit var oidcWebViewBuilder: OidcWebViewBuilder
    private lateinit var oidcRestClient: OidcRestClient

    /**
     * An empty `clientId` marks the "not initialized" state. `init` rejects blank ids, so a
     * non-blank value here means `init` succeeded.
     */
    private var clientId: String = ""
    private var baseUrl: String = ""

    /**
     * Public and `lateinit`, so reading it before `init` throws.
     */
    lateinit var analyticsService: AnalyticsService

    @Throws(UnsupportedEncodingException::class)
    fun onReceivedContinuePasswordResetDeepLink(deepLink: URL): ContinuePasswordResetDeepLinkResult {
        // Deep-link parsing needs no `init`, and each call creates a fresh `DeepLinkHandler`.
        return DeepLinkHandler().onReceivedContinuePasswordResetUrl(deepLink)
    }

    @Throws(UnsupportedEncodingException::class, MalformedURLException::class)
    fun onReceivedVerifyEmailDeepLink(deepLink: URL): VerifyEmailDeepLinkResult {
        return DeepLinkHandler().onReceivedVerifyEmailUrl(deepLink)
    }

    /**
     * Callback variant. For a URL whose path is `/verify/abc123`, `substringAfterLast("/")` yields
     * `abc123`. A path ending in `/` yields an empty string, which is passed on unchanged.
     */
    fun verifyAccount(
        verifyAccountUrl: URL,
        successCallback: (String) -> Unit,
        errorCallback: (String, String) -> Unit,
    ) {
        checkInitWasCalledOrThrowException()

        // We are interested in last part of the path
        oidcRestClient.verifyAccount(verifyAccountUrl.path.substringAfterLast("/"), successCallback, errorCallback)
    }

    /**
     * Same id extraction as the callback variant, but the REST client's `VerifyResult` is returned
     * to the caller instead of being delivered through callbacks.
     */
    fun verifyAccount(verifyAccountUrl: URL): VerifyResult {
        checkInitWasCalledOrThrowException()

        // We are interested in last part of the path
        return oidcRestClient.verifyAccount(verifyAccountUrl.path.substringAfterLast("/"))
    }

    /**
     * Interactive login without a token. The authorize URL asks for an https redirect URI, and
     * extra query parameters are added only when the map is non-null.
     */
    fun getLoginWebView(
        activity: Activity,
        loginSuccessCallback: (finalLocation: String) -> Unit,
        loginErrorCallback: (error: Throwable?) -> Unit,
        additionalQueryParameters: java.util.HashMap<String, String>? = null
    ): WebView {
        checkInitWasCalledOrThrowException()

        val authorizeUrlBuilder = AuthorizeUrlBuilder()
            .baseUrl(baseUrl)
            .clientId(clientId)
            .httpsRedirectUri(true)
        if (additionalQueryParameters != null) {
            authorizeUrlBuilder.additionalQueryParameters(additionalQueryParameters)
        }
        val url = authorizeUrlBuilder.build()

        // The full URL is logged here, because this variant puts no token into it.
        Log.i(LOG_TAG, "opening login webview for $url")
        return oidcWebViewBuilder.createWebView(
            activity,
            loginSuccessCallback,
            loginErrorCallback,
            url
        )
    }

    /**
     * Same flow as the token-less overload, with the token and its type added to the authorize
     * URL.
     */
    fun getLoginWebView(
        activity: Activity,
        token: String,
        tokenType: AuthorizeUrlBuilder.TokenType,
        loginSuccessCallback: (finalLocation: String) -> Unit,
        loginErrorCallback: (error: Throwable?) -> Unit,
        additionalQueryParameters: java.util.HashMap<String, String>? = null
    ): WebView {
        checkInitWasCalledOrThrowException()

        val authorizeUrlBuilder = AuthorizeUrlBuilder()
            .baseUrl(baseUrl)
            .clientId(clientId)
            .httpsRedirectUri(true)
            .token(token, tokenType)
        if (additionalQueryParameters != null) {
            authorizeUrlBuilder.additionalQueryParameters(additionalQueryParameters)
        }
        val url = authorizeUrlBuilder.build()

        // The query carries the token, so it is left out of the log
        Log.i(LOG_TAG, "opening login webview for ${url.protocol}://${url.host}${url.path}")
        return oidcWebViewBuilder.createWebView(
            activity,
            loginSuccessCallback,
            loginErrorCallback,
            url
        )
    }

    /**
     * Runs login without a WebView. The URL is built with `httpsRedirectUri(false)` and
     * `interactive(false)`, and the REST client reports the outcome through the two callbacks.
     * `clientId` is passed alongside the URL.
     */
    fun loginNonInteractive(
        token: String,
        tokenType: AuthorizeUrlBuilder.TokenType,
        loginSuccessCallback: (responseText: String) -> Unit,
        loginErrorCallback: (error: String, responseText: String) -> Unit,
        additionalQueryParameters: java.util.HashMap<String, String>? = null
    ) {
        checkInitWasCalledOrThrowException()

        val authorizeUrlBuilder = AuthorizeUrlBuilder()
            .baseUrl(baseUrl)
            .clientId(clientId)
            .httpsRedirectUri(false)
            .token(token, tokenType)
            .interactive(false)
        if (additionalQueryParameters != null) {
            authorizeUrlBuilder.additionalQueryParameters(additionalQueryParameters)
        }
        val nonInteractiveLoginUrl = authorizeUrlBuilder.build()

        // The query carries the token, so it is left out of the log
        Log.i(
            LOG_TAG,
            "starting non interactive login for ${nonInteractiveLoginUrl.protocol}://${nonInteractiveLoginUrl.host}${nonInteractiveLoginUrl.path}"
        )
        oidcRestClient.nonInteractiveLogin(
            loginSuccessCallback,
            loginErrorCallback,
            nonInteractiveLoginUrl,
            clientId
        )
    }

    /**
     * Returning variant of the non-interactive login: same URL construction, but the REST client's
     * `LoginResult` is returned instead of using callbacks.
     */
    fun loginNonInteractive(
        token: String,
        tokenType: AuthorizeUrlBuilder.TokenType,
        additionalQueryParameters: java.util.HashMap<String, String>? = null
    ): LoginResult {
        checkInitWasCalledOrThrowException()

        val authorizeUrlBuilder = AuthorizeUrlBuilder()
            .baseUrl(baseUrl)
            .clientId(clientId)
            .httpsRedirectUri(false)
            .token(token, tokenType)
            .interactive(false)
        if (additionalQueryParameters != null) {
            authorizeUrlBuilder.additionalQueryParameters(additionalQueryParameters)
        }
        val nonInteractiveLoginUrl = authorizeUrlBuilder.build()

        // The query carries the token, so it is left out of the log
        Log.i(
            LOG_TAG,
            "starting non interactive login for ${nonInteractiveLoginUrl.protocol}://${nonInteractiveLoginUrl.host}${nonInteractiveLoginUrl.path}"
        )
        return oidcRestClient.nonInteractiveLogin(nonInteractiveLoginUrl, clientId)
    }

    /**
     * Applies the caller's lambda to a fresh `Builder`. `require` throws
     * `IllegalArgumentException` on a blank base URL or client id, before any field is assigned,
     * so a failed call leaves earlier state untouched. A second successful call replaces every
     * collaborator.
     */
    fun init(init: Builder.() -> Unit) {
        val builder = Builder()
        builder.init()

        require(builder.baseUrl.isNotBlank()) { "'baseURL' cannot be empty" }
        require(builder.clientId.isNotBlank()) { "A valid 'clientId' is required" }

        clientId = builder.clientId
        baseUrl = builder.baseUrl
        val analyticsDelegate = builder.analyticsDelegate
        // The delegate may be null. The same value goes to both `AnalyticsService` and
        // `OidcWebViewBuilder`, and the web view builder also receives the service built from it.
        analyticsService = AnalyticsService(analyticsDelegate)

        oidcWebViewBuilder =
            OidcWebViewBuilder(analyticsDelegate, analyticsService, baseUrl, clientId)
        oidcRestClient = OidcRestClient(baseUrl, analyticsService, clientId)
        socialCallbackUrlBuilder = SocialCallbackUrlBuilder(baseUrl)
    }

    /**
     * `check` throws `IllegalStateException`. It relies on `init` being the only place that sets
     * `clientId` to a non-blank value.
     */
    private fun checkInitWasCalledOrThrowException() {
        check(!clientId.isBlank()) { "You need to call the 'init' method before calling this method" }
    }

    /**
     * Used to initialize the [PipOidc] object
     *
     * @property clientId client id for your client issued by auth. **Mandatory**
     * @property baseUrl the base url of the auth. **Mandatory**
     * @property analyticsDelegate in order to track any relevant event occurred in auth during the login, please provide an implementation.
     */
    data class Builder(
        var clientId: String = "",
        var baseUrl: String = "",
        var analyticsDelegate: AnalyticsDelegate? = null
    )

    /**
     * Maps the Google sign-in activity result to a URL loaded into the login WebView. `RESULT_OK`
     * sends the `code` extra, `RESULT_CANCELED` sends a cancel URL, and any other code sends the
     * `errorReason` extra. A missing extra or intent becomes an empty string.
     */
    fun handleGoogleCallback(
        loginWebView: WebView,
        resultCode: Int,
        callbackIntent: Intent?
    ) {
        checkInitWasCalledOrThrowException()

        when (resultCode) {
            Activity.RESULT_OK -> {
                // With a null intent or no `code` extra, an empty token still goes to the success
                // URL.
                val token = callbackIntent?.getStringExtra("code") ?: ""
                loginWebView.loadUrl(
                    socialCallbackUrlBuilder.googleCallbackSuccessUrl(clientId, token).toString()
                )
            }
            Activity.RESULT_CANCELED -> loginWebView.loadUrl(
                socialCallbackUrlBuilder.googleCallbackCancelUrl(clientId).toString()
            )
            else -> {
                val errorMessage = callbackIntent?.getStringExtra("errorReason") ?: ""
                loginWebView.loadUrl(
                    socialCallbackUrlBuilder.googleCallbackErrorUrl(
                        clientId,
                        errorMessage
                    ).toString()
                )
            }
        }
    }

    /**
     * Same result-code mapping as the Google handler. On success, both the `accessToken` and
     * `grantedPermissions` extras go into the success URL, each defaulting to an empty string.
     */
    fun handleFacebookCallback(
        loginWebView: WebView,
        resultCode: Int,
        callbackIntent: Intent?
    ) {
        checkInitWasCalledOrThrowException()

        when (resultCode) {
            Activity.RESULT_OK -> {
                val token = callbackIntent?.getStringExtra("accessToken") ?: ""
                val permissions = callbackIntent?.getStringExtra("grantedPermissions") ?: ""
                loginWebView.loadUrl(
                    socialCallbackUrlBuilder.facebookCallbackSuccessUrl(
                        clientId,
                        token,
                        permissions
                    ).toString()
                )
            }
            Activity.RESULT_CANCELED -> loginWebView.loadUrl(
                socialCallbackUrlBuilder.facebookCallbackCancelUrl(clientId).toString()
            )
            else -> {
                val errorMessage = callbackIntent?.getStringExtra("errorReason") ?: ""
                loginWebView.loadUrl(
                    socialCallbackUrlBuilder.facebookCallbackErrorUrl(clientId, errorMessage)
                        .toString()
                )
            }
        }
    }

    /**
     * Routes by request code to the Google or Facebook handler. Any other request code falls
     * through the `when` without loading anything into the WebView.
     */
    fun handleSocialLoginCallback(
        loginWebView: WebView,
        requestCode: Int,
        resultCode: Int,
        callbackIntent: Intent?
    ) {
        checkInitWasCalledOrThrowException()

        when (requestCode) {
            GoogleLoginActivity.GOOGLE_LOGIN_ACTIVITY_REQUEST_CODE -> {
                handleGoogleCallback(loginWebView, resultCode, callbackIntent)
            }
            FacebookLoginActivity.FACEBOOK_LOGIN_ACTIVITY_REQUEST_CODE -> {
                handleFacebookCallback(loginWebView, resultCode, callbackIntent)
            }
        }
    }

    /**
     * Asks the REST client for a native authorize response. On success, it builds the TV login
     * activity intent from that response plus the stored base URL and client id, and gives the
     * intent to `successCallback`. The REST client's errors reach `errorCallback` unchanged.
     */
    fun getNativeLoginIntent(
        activity: Activity,
        successCallback: (intent: Intent) -> Unit,
        errorCallback: (error: String, statusCode: Int) -> Unit
    ) {
        checkInitWasCalledOrThrowException()
        oidcRestClient.authorize(
            clientId,
            { authorizeResponse: NativeAuthorize ->
                successCallback(
                    PipOidcTvLoginActivity.newInstance(
                        activity,
                        baseUrl,
                        clientId,
                        authorizeResponse
                    )
                )
            },
            errorCallback
        )
    }
}
