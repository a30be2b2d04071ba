/*
 * Hosts the PIP OpenID Connect login web view. onCreate configures the SDK with the client ID and
 * base URL from resources, then adds the SDK's login web view to the layout's frame. On success,
 * the ID token goes back to the caller under "pip_idtoken" with RESULT_OK. On error, the message
 * is logged and RESULT_CANCELED is set. Both outcomes finish the activity. The back button and the
 * toolbar home item finish without setting a result, which the caller receives as cancelled.
 */
package com.velrotor.areader.auth

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import be.pellatix.red.mobile.android.tvf.R
import net.pellatix.pipoidcsdk.PipOidc

@Keep
class DpgPipLoginWebViewActivity : AppCompatActivity() {

    /**
     * This is assigned in onCreate, before any forwarded activity result can reach it.
     */
    private lateinit var loginWebView: WebView

    private fun onLoginError(error: Throwable?) {
        Log.d("DPGLoginFragment", "errormessage: ${error?.localizedMessage}")
        setResult(RESULT_CANCELED)
        finish()
    }

    private fun onLoginSuccess(idToken: String) {
        val data = Intent()
        // This key must match the extra that DpgLoginFragment reads.
        data.putExtra("pip_idtoken", idToken)
        setResult(RESULT_OK, data)
        finish()
    }

    private fun setupPipSdk() {
        PipOidc.init {
            clientId = resources.getString(R.string.pip_client_id)
            baseUrl = resources.getString(R.string.pip_base_url)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The SDK is configured before the login web view is requested from it.
        setupPipSdk()
        setContentView(R.layout.pip_login_webview_activity)
        loginWebView = PipOidc.getLoginWebView(this, ::onLoginSuccess, ::onLoginError)
        findViewById<FrameLayout>(R.id.pip_framelayout).addView(loginWebView)
        findViewById<View>(R.id.pip_back_button).setOnClickListener { finish() }
    }

    /**
     * The Google and Facebook sign-in screens that the web view opens return their results here.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        PipOidc.handleSocialLoginCallback(loginWebView, requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
