/*
 * Builds the login WebView, which has JavaScript enabled and loads an authorize URL, and decides
 * what happens to each navigation inside it. A redirect carrying an id_token ends the login: the
 * token goes to the success callback only when its state matches, and the login-type analytics
 * event is published. Facebook and Google OAuth URLs open native login activities instead, and the
 * inbox pseudo-URL opens a mail app. The expected state is read once from the authorize URL in
 * createWebView and captured by the WebViewClient. Popup windows are sent to an external viewer,
 * and load errors are reported only when offline.
 */
package net.pellatix.pipoidcsdk.service

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.LabeledIntent
import android.net.Uri
import android.os.Build
import android.os.Message
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.URL
import net.pellatix.pipoidcsdk.FacebookLoginActivity
import net.pellatix.pipoidcsdk.GoogleLoginActivity
import net.pellatix.pipoidcsdk.R
import net.pellatix.pipoidcsdk.isOnline

class OidcWebViewBuilder(private val analyticsDelegate: AnalyticsDelegate?,
                         private val analyticsService: AnalyticsService?,
                         private val baseUrl: String,
                         private val clientId: String) {

    private fun handleLoginWebViewUrlLoading(
        activity: Activity,
        loginSuccessCallback: (String) -> Unit,
        url: String?,
        clientId: String,
        state: String?
    ): Boolean {
        // A null URL falls through to false, so the WebView loads it normally.
        url?.let {
            // The fragment may carry the id token, so it is left out of the log.
            Log.d("PIPOIDC_MODULE", "Intercepted url: ${url.substringBefore('#')}")
            // Only the redirect URI carrying an id_token and the state of this WebView's authorize
            // URL counts as a login. Other redirects load normally.
            if (url.startsWith(AuthorizeUrlBuilder.getRedirectUri(baseUrl)) &&
                url.contains("$ID_TOKEN=")
            ) {
                val result = Uri.parse(url)
                // For the fragment "id_token=abc&state=xyz" the parameters are ["id_token=abc",
                // "state=xyz"], and the token becomes "abc".
                val parameters = result.fragment?.split("&")
                val idToken = parameters?.firstOrNull { it.contains(ID_TOKEN) }
                    ?.removePrefix("$ID_TOKEN=")

                // The state must match a whole parameter, so a state of "xyz" needs exactly
                // "state=xyz". On a mismatch the token is dropped silently, yet the redirect is
                // still consumed below.
                idToken?.takeIf { parameters?.contains("state=$state") == true }?.let { loginSuccessCallback.invoke(it) }

                // The cookie is read and the event published even when the state check rejected
                // the token.
                val cookie = CookieManager.getInstance().getCookie(url)
                analyticsService?.publishLoginTypeEvent(cookie, clientId)

                return true
            } else if (url.contains(FACEBOOK_OAUTH_URL)) {
                // Returns false if the activity cannot be started, which lets the WebView load the
                // OAuth page itself.
                return startFacebookLoginActivity(activity)
            } else if (url.contains(GOOGLE_OAUTH_URL)) {
                return startGoogleLoginActivity(activity)
            } else if (url == INBOX_URL) {
                // The inbox pseudo-URL never loads in the WebView, even when no mail app opened.
                startInboxActivity(activity)
                return true
            }
        }
        return false
    }

    private fun initChromeWebViewClient(loginErrorCallback: (Throwable) -> Unit): WebChromeClient {
        return object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                try {
                    // The hit-test extra is the link target under the last touch. Any failure,
                    // including an unparsable URL, goes to the error callback.
                    val url = view?.hitTestResult?.extra

                    val browserIntent =
                        Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    view?.context?.startActivity(browserIntent)
                } catch (e: Exception) {
                    Log.e("PIPOIDC_MODULE", "error in opening external url out of the loginWebview: $e")
                    loginErrorCallback.invoke(IllegalStateException("error in opening external url out of the loginWebview: $e"))
                }
                // Returning false tells the WebView that no new window was created, so the popup
                // never opens inside the app.
                return false
            }
        }
    }

    private fun initLoginWebViewClient(
        activity: Activity,
        loginSuccessCallback: (String) -> Unit,
        loginErrorCallback: (Throwable) -> Unit,
        state: String?
    ): WebViewClient {
        return object : WebViewClient() {
            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A null request is not intercepted.
                return request?.let {
                    handleLoginWebViewUrlLoading(
                        activity,
                        loginSuccessCallback,
                        it.url.toString(),
                        clientId,
                        state
                    )
                } ?: false
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Load errors while online are ignored here; only offline errors reach the caller.
                if (!view?.context.isOnline()) {
                    loginErrorCallback.invoke(NoInternetException("No internet connection"))
                }
            }

            /**
             * Older platform versions call this String overload instead of the WebResourceRequest
             * one, so both route to the same handler.
             */
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
                handleLoginWebViewUrlLoading(activity, loginSuccessCallback, url, clientId, state)
        }
    }

    private fun showEmailClientChooser(activity: Activity): Boolean {
        @Suppress("TooGenericExceptionCaught")
        try {
            val uri = Uri.parse("mailto:")
            val mailIntent = Intent(Intent.ACTION_VIEW, uri)
            val packageManager = activity.packageManager
            // Apps that can handle mailto: form the chooser. For three apps, the first becomes the
            // chooser's base intent and the other two are added as labeled initial intents.
            val activities = packageManager.queryIntentActivities(mailIntent, 0)

            if (activities.size > 0) {
                val resolvedIntent = packageManager.getLaunchIntentForPackage(
                    activities[0].activityInfo.packageName
                )
                val intent = Intent.createChooser(resolvedIntent,
                                                  activity.getString(R.string.pip_oidc_email_chooser))
                val otherApps = ArrayList<LabeledIntent>()
                for (i in 1 until activities.size) {
                    val ri = activities[i]
                    val packageName = ri.activityInfo.packageName
                    val launchAppIntent = packageManager.getLaunchIntentForPackage(packageName)
                    otherApps.add(
                        LabeledIntent(
                            launchAppIntent, packageName, ri.loadLabel(packageManager), ri.icon
                        )
                    )
                }
                val extraInitialIntents = otherApps.toTypedArray()
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraInitialIntents)
                activity.startActivity(intent)

                // False is returned when no app handles mailto: or when building the chooser
                // throws.
                return true
            }
        } catch (e: Exception) {
            Log.e("PIPOIDC_MODULE", "error in opening the email client chooser: $e")
        }
        return false
    }

    private fun startFacebookLoginActivity(activity: Activity): Boolean {
        try {
            val intent = Intent(activity, FacebookLoginActivity::class.java)
            // The login result comes back through the host activity's onActivityResult under this
            // request code.
            intent.flags = Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            activity.startActivityForResult(intent, FacebookLoginActivity.FACEBOOK_LOGIN_ACTIVITY_REQUEST_CODE)
            return true
        } catch (e: ActivityNotFoundException) {
        }
        return false
    }

    private fun startGoogleLoginActivity(activity: Activity): Boolean {
        try {
            val intent = Intent(activity, GoogleLoginActivity::class.java)
            // The result arrives through the host activity's onActivityResult with the Google
            // request code.
            activity.startActivityForResult(intent, GoogleLoginActivity.GOOGLE_LOGIN_ACTIVITY_REQUEST_CODE)
            return true
        } catch (e: ActivityNotFoundException) {
        }
        return false
    }

    private fun startInboxActivity(activity: Activity): Boolean {
        return try {
            // ACTION_MAIN with CATEGORY_APP_EMAIL opens a mail app's main screen. If none
            // resolves, the chooser fallback is tried, and its result is ignored by the caller.
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_APP_EMAIL)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            activity.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            showEmailClientChooser(activity)
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    fun createWebView(
        activity: Activity,
        loginSuccessCallback: (String) -> Unit,
        loginErrorCallback: (Throwable) -> Unit,
        url: URL
    ): WebView {

        // If creating the WebView with the activity context throws, it is retried with the
        // application context.
        var loginWebView: WebView
        try {
            loginWebView = WebView(activity)
        } catch (e: Exception) {
            Log.e("PIPOIDC_MODULE", "Error creating login webview, fallback to app context webview", e)
            loginWebView = WebView(activity.applicationContext)
        }

        val defaultUserAgent = loginWebView.settings.userAgentString

        with(loginWebView.settings) {
            javaScriptEnabled = true
            // Multiple-window support is needed for onCreateWindow to be called for links that
            // open a new window.
            setSupportMultipleWindows(true)
        }
        with(loginWebView) {
            webViewClient = initLoginWebViewClient(activity, loginSuccessCallback, loginErrorCallback,
                                                   Uri.parse(url.toString()).getQueryParameter("state"))
            webChromeClient = initChromeWebViewClient(loginErrorCallback)
            // Page scripts can then call MobileAnalytics.sendAnalytics with a JSON string.
            addJavascriptInterface(JavaScriptAnalyticsInterface(activity, analyticsDelegate), "MobileAnalytics")
            // Loading comes last so that the clients and the bridge are already attached for the
            // first navigation.
            loadUrl(url.toString())
        }

        return loginWebView
    }

    companion object {
        /**
         * INBOX_URL is compared for exact equality, while the OAuth prefixes only need to appear
         * somewhere in the URL.
         */
        const val INBOX_URL = "mail://inbox"
        const val ID_TOKEN = "id_token"
        const val GOOGLE_OAUTH_URL = "https://accounts.google.com/o/oauth2"
        const val FACEBOOK_OAUTH_URL =
            "https://www.facebook.com/v3.2/dialog/oauth?client_id="
    }
}
