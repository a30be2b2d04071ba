/*
 * Tests the PipOidc entry points under Robolectric, with StandIn.ensureRunning called first. setUp
 * configures PipOidc through its builder, including an analytics delegate that appends each
 * published event list to events, so tests read the newest entry. The tests cover blank
 * configuration, the login web view's authorize URL and callback handling, its analytics bridge,
 * routing to social sign-in and the inbox, and offline load errors. They also cover
 * non-interactive login, account verification, both deep links and social sign-in results.
 * Callback forms are awaited with StandIn.await, while blocking forms are checked directly.
 */
package net.pellatix.pipoidcsdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import android.webkit.WebView
import com.auth0.android.jwt.JWT
import net.pellatix.pipoidcsdk.client.LoginResult
import net.pellatix.pipoidcsdk.client.OidcErrorCode
import net.pellatix.pipoidcsdk.client.VerifyResult
import net.pellatix.pipoidcsdk.deeplink.ContinuePasswordResetDeepLinkActivity
import net.pellatix.pipoidcsdk.deeplink.ContinuePasswordResetDeepLinkResult
import net.pellatix.pipoidcsdk.deeplink.VerifyEmailDeepLinkResult
import net.pellatix.pipoidcsdk.deeplink.VerifyMailDeepLinkActivity
import net.pellatix.pipoidcsdk.service.AnalyticsDelegate
import net.pellatix.pipoidcsdk.service.AuthorizeUrlBuilder
import net.pellatix.pipoidcsdk.service.JavaScriptAnalyticsInterface
import net.pellatix.pipoidcsdk.service.NoInternetException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.StandIn
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PipOidcTest {

    /**
     * Ends with a slash, and the test URLs append their paths straight to it.
     */
    private val base = "http://localhost:8089/oidc/"
    /**
     * Each entry is one list handed to onAnalyticsEvent. The list is never cleared, so tests
     * compare only the last entry.
     */
    private val events = mutableListOf<List<Any>>()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        StandIn.ensureRunning()
        // init runs again before every test, which undoes the reconfiguration done inside
        // nonInteractiveLoginFailures.
        PipOidc.init {
            clientId = "tvf-areader"
            baseUrl = base
            analyticsDelegate = object : AnalyticsDelegate {
                override fun onAnalyticsEvent(events: List<Any>) {
                    this@PipOidcTest.events.add(events)
                }
            }
        }
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * The event list expected after a login: a single map whose identity entry holds the setUp
     * client id and the given login type.
     */
    private fun loginType(type: String) =
        listOf(mapOf("identity" to mapOf("client_id" to "tvf-areader", "login_type" to type)))

    /** Blank values are rejected and leave the earlier configuration in force. */
    @Test
    fun initRejectsBlankValues() {
        // Each lambda blanks one field after the others are set to valid values. A whitespace-only
        // client id is rejected just like an empty base URL.
        for (blank in listOf({ b: PipOidc.Builder -> b.clientId = " " }, { b: PipOidc.Builder -> b.baseUrl = "" })) {
            val error = runCatching {
                PipOidc.init { clientId = "other"; baseUrl = "http://localhost:1/"; blank(this) }
            }.exceptionOrNull()
            assertTrue(error is IllegalArgumentException)
        }
        // A login after both rejected calls still succeeds, which shows neither failed init
        // replaced the setUp configuration.
        assertTrue(PipOidc.loginNonInteractive("plt-1001", AuthorizeUrlBuilder.TokenType.PIP_LOGIN) is LoginResult.Success)
    }

    /** The web view loads the authorize URL and routes the redirect, social logins and the inbox. */
    @Test
    fun loginWebViewRoutesItsNavigations() {
        var idToken: String? = null
        // Only the success callback is captured; the error callback does nothing here.
        val webView = PipOidc.getLoginWebView(activity, { idToken = it }, { })
        val shadow = shadowOf(webView)
        val loaded = shadow.lastLoadedUrl
        assertTrue(loaded, loaded.startsWith("${base}authorize?client_id=tvf-areader&response_type=id_token"))
        assertTrue(loaded, loaded.contains("redirect_uri=http%3A%2F%2Flocalhost%3A8089%2Foidc%2Fcontinue"))

        // state and nonce differ between two web views, so each login gets fresh values.
        val state = android.net.Uri.parse(loaded).getQueryParameter("state")
        val nonce = android.net.Uri.parse(loaded).getQueryParameter("nonce")
        val next = android.net.Uri.parse(shadowOf(PipOidc.getLoginWebView(activity, { }, { })).lastLoadedUrl)
        assertTrue(state != next.getQueryParameter("state") && nonce != next.getQueryParameter("nonce"))
        // A forged callback (another state) and a token only in the query log nobody in, and crash nothing.
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(webView, "${base}continue#id_token=forged&state=x"))
        // Both calls return true, so the web view does not load them, and idToken stays null.
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(webView, "${base}continue?id_token=q#state=$state"))
        assertNull(idToken)
        val redirect = "${base}continue#id_token=abc.def.ghi&state=$state"
        // The cookie is set on the redirect URL before the redirect is handled, and the published
        // login type, sso, comes from it.
        CookieManager.getInstance().setCookie(redirect, "x-oidcp-logintype=sso")
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(webView, redirect))
        assertEquals("abc.def.ghi", idToken)
        // The accepted token must not appear in any log message.
        assertTrue(ShadowLog.getLogs().none { it.msg.contains("abc.def.ghi") })
        assertEquals(loginType("sso"), events.last())

        // The page reaches analytics through a JavaScript interface named MobileAnalytics. A JSON
        // array is forwarded as a list of maps, while a JSON object yields an empty list.
        val analytics = shadow.getJavascriptInterface("MobileAnalytics") as JavaScriptAnalyticsInterface
        analytics.sendAnalytics("[{\"event\":\"login_page\"}]")
        assertEquals(listOf(mapOf("event" to "login_page")), events.last())
        analytics.sendAnalytics("{\"event\":\"x\"}")
        assertEquals(emptyList<Any>(), events.last())

        // A Facebook dialog URL starts FacebookLoginActivity for result with request code 1462,
        // and a Google auth URL starts an activity with 7564. The inbox scheme starts an email app
        // activity, and each of these returns true. A page under the base such as register returns
        // false, so the web view loads it itself.
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(webView, "https://www.facebook.com/v3.2/dialog/oauth?client_id=1"))
        val facebook = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FacebookLoginActivity::class.java.name, facebook.intent.component!!.className)
        assertEquals(1462, facebook.requestCode)
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(webView, "https://accounts.google.com/o/oauth2/auth?x=1"))
        assertEquals(7564, shadowOf(activity).nextStartedActivityForResult.requestCode)
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(webView, "mail://inbox"))
        assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_APP_EMAIL))
        assertTrue(!shadow.webViewClient.shouldOverrideUrlLoading(webView, "${base}register"))
    }

    /** The token form carries the pip login token; a load error while offline is NoInternetException. */
    @Test
    fun loginWebViewWithTokenAndOfflineError() {
        // Failures reach error only through the error callback.
        var error: Throwable? = null
        val webView = PipOidc.getLoginWebView(activity, "plt-1001", AuthorizeUrlBuilder.TokenType.PIP_LOGIN, { }, { error = it })
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("pip_login_token=plt-1001"))
        val client = shadowOf(webView).webViewClient
        // A hand-built main-frame GET request for the base URL, because the test calls
        // onReceivedError directly instead of loading anything.
        val request = object : WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse(base)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val loadError = object : WebResourceError() {
            override fun getErrorCode() = ERROR_HOST_LOOKUP
            override fun getDescription() = "host lookup"
        }
        // While a network is active, a host lookup error reaches no callback. After the active
        // network is cleared, the same error is reported as NoInternetException.
        client.onReceivedError(webView, request, loadError)
        assertNull(error)
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        client.onReceivedError(webView, request, loadError)
        assertTrue(error is NoInternetException)
        // isOnline is an extension on a nullable Context, and a null context reads as offline.
        assertTrue(!(null as Context?).isOnline())
    }

    /** A pip login token logs in without a screen and publishes the login type. */
    @Test
    fun nonInteractiveLogin() {
        // The blocking form returns the LoginResult directly; the id token is decoded as a JWT to
        // read its email claim.
        val result = PipOidc.loginNonInteractive("plt-1001", AuthorizeUrlBuilder.TokenType.PIP_LOGIN)
        assertEquals("reader@example.com", JWT((result as LoginResult.Success).idToken).getClaim("email").asString())
        assertEquals(loginType("pip_login_token"), events.last())

        var callbackToken: String? = null
        // In the callback form the token arrives later, so the test waits for it before decoding
        // the subject.
        PipOidc.loginNonInteractive("plt-1001", AuthorizeUrlBuilder.TokenType.PIP_LOGIN, { callbackToken = it }, { _, _ -> })
        StandIn.await { callbackToken != null }
        assertEquals("sub-1001", JWT(callbackToken!!).subject)
    }

    /** An unknown token is OIDC-001, an answer that is no redirect OIDC-999. */
    @Test
    fun nonInteractiveLoginFailures() {
        var code: String? = null
        // An unknown token reaches the error callback with NOT_LOGGED_IN as its code.
        PipOidc.loginNonInteractive("nope", AuthorizeUrlBuilder.TokenType.PIP_LOGIN, { }, { _, c -> code = c })
        StandIn.await { code != null }
        assertEquals(OidcErrorCode.NOT_LOGGED_IN, code)
        // Re-pointing the base URL lasts only for the rest of this test.
        PipOidc.init { clientId = "tvf-areader"; baseUrl = "http://localhost:8089/nothing/" }
        val failure = PipOidc.loginNonInteractive("plt-1001", AuthorizeUrlBuilder.TokenType.PIP_LOGIN) as LoginResult.Failure
        assertEquals(OidcErrorCode.UNKNOWN_ERROR, failure.errorCode)
    }

    /** Verification gives the pip login token; an expired and an unknown token fail apart. */
    @Test
    fun verifyAccount() {
        // The verification token is the last path segment. vt-1001 gives plt-1001 and vt-old an
        // expired failure, while vt-none, in the callback form, gives UNKNOWN_ERROR with a message
        // mentioning 400.
        val success = PipOidc.verifyAccount(URL("${base}verify-email/vt-1001"))
        assertEquals("plt-1001", (success as VerifyResult.Success).pipLoginToken)
        assertTrue(PipOidc.verifyAccount(URL("${base}verify-email/vt-old")) is VerifyResult.Failure.VerificationExpiredException)
        var failure: Pair<String, String>? = null
        PipOidc.verifyAccount(URL("${base}verify-email/vt-none"), { }, { m, c -> failure = m to c })
        StandIn.await { failure != null }
        assertEquals(OidcErrorCode.UNKNOWN_ERROR, failure!!.second)
        assertTrue(failure!!.first.contains("400"))
    }

    /** Both deep links, through PipOidc and through their activities. */
    @Test
    fun deepLinks() {
        // The reset link succeeds only when an id_token query parameter is present, and returns
        // that token unchanged.
        val reset = PipOidc.onReceivedContinuePasswordResetDeepLink(URL("${base}continue-password-reset?id_token=a.b.c"))
        assertEquals(ContinuePasswordResetDeepLinkResult.Success("a.b.c"), reset)
        assertTrue(PipOidc.onReceivedContinuePasswordResetDeepLink(URL("${base}continue-password-reset")) is ContinuePasswordResetDeepLinkResult.Failure)
        val verified = PipOidc.onReceivedVerifyEmailDeepLink(URL("${base}verify-email/vt-1001"))
        assertEquals("sub-1001", JWT((verified as VerifyEmailDeepLinkResult.Success).idToken).subject)
        // An expired verification token comes back as a Failure with VERIFICATION_TOKEN_EXPIRED as
        // its code.
        val expired = PipOidc.onReceivedVerifyEmailDeepLink(URL("${base}verify-email/vt-old")) as VerifyEmailDeepLinkResult.Failure
        assertEquals(OidcErrorCode.VERIFICATION_TOKEN_EXPIRED, expired.errorCode)

        // Each link must resolve, within this package, to its own activity, and that activity must
        // finish itself after handling the link.
        for (link in listOf("${base}verify-email/vt-1001" to VerifyMailDeepLinkActivity::class.java,
                "${base}continue-password-reset?id_token=a.b.c" to ContinuePasswordResetDeepLinkActivity::class.java)) {
            val view = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link.first)).setPackage(activity.packageName)
            assertEquals(link.second.name, activity.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
            val started = Robolectric.buildActivity(link.second, view).setup().get()
            assertTrue(started.isFinishing)
        }
        // The test waits until two deep-link result entries are logged under PIPOIDC, then
        // requires every one of them to report Success.
        StandIn.await { ShadowLog.getLogsForTag("PIPOIDC").count { it.msg.startsWith("Received deeplink result") } == 2 }
        assertTrue(ShadowLog.getLogsForTag("PIPOIDC").all { it.msg == "Received deeplink result Success" })
    }

    /** Social results load the matching callback URL; other request codes are ignored. */
    @Test
    fun socialLoginCallbacks() {
        // The request code picks the provider path: 7564 gives google and 1462 gives facebook. A
        // cancel without data becomes error_reason user_denied, an errorReason extra is passed
        // through, and an unknown code such as 4242 loads nothing, leaving the last URL unchanged.
        val webView = WebView(activity)
        PipOidc.handleSocialLoginCallback(webView, 7564, Activity.RESULT_OK, Intent().putExtra("code", "g-code"))
        assertEquals("${base}/social/google?state=tvf-areader&code=g-code", shadowOf(webView).lastLoadedUrl)
        PipOidc.handleSocialLoginCallback(webView, 1462, Activity.RESULT_CANCELED, null)
        assertEquals("${base}/social/facebook?state=tvf-areader&error_reason=user_denied", shadowOf(webView).lastLoadedUrl)
        PipOidc.handleSocialLoginCallback(webView, 1462, Activity.RESULT_FIRST_USER, Intent().putExtra("errorReason", "boom"))
        assertEquals("${base}/social/facebook?state=tvf-areader&error_reason=boom", shadowOf(webView).lastLoadedUrl)
        PipOidc.handleSocialLoginCallback(webView, 4242, Activity.RESULT_OK, Intent().putExtra("code", "x"))
        assertEquals("${base}/social/facebook?state=tvf-areader&error_reason=boom", shadowOf(webView).lastLoadedUrl)
    }
}
