/*
 * Runs a Facebook login that asks for the email and public_profile read permissions, then hands
 * the outcome back to the activity that launched it. onCreate builds the callback manager and
 * registers the login callback before it starts the login, because the lateinit manager must exist
 * by the time onActivityResult forwards the SDK's result. The SDK then calls one of the three
 * callback methods. Each method sets a result code, adds any extras, and finishes the activity.
 */
package net.pellatix.pipoidcsdk

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import java.util.Arrays

internal class FacebookLoginActivity : AppCompatActivity() {
    private lateinit var callbackManager: CallbackManager

    private fun initSocialLogin() {
        val applicationInfo = applicationContext.packageManager.getApplicationInfo(applicationContext.packageName, PackageManager.GET_META_DATA)
        // Reads the Facebook application id from the manifest meta-data and passes it to
        // FacebookSdk before any login call.
        val applicationId = applicationInfo.metaData.getString("com.facebook.sdk.ApplicationId")

        FacebookSdk.setApplicationId(applicationId)
        callbackManager = CallbackManager.Factory.create()

        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                val resultIntent = Intent()
                resultIntent.putExtra(ACCESS_TOKEN, loginResult.accessToken.token)
                // Permissions are joined with single spaces, for example "email public_profile".
                resultIntent.putExtra(GRANTED_PERMISSIONS, loginResult.recentlyGrantedPermissions.joinToString(separator = " "))
                setResult(RESULT_OK, resultIntent)
                finish()
            }

            override fun onCancel() {
                setResult(RESULT_CANCELED, Intent())
                finish()
            }

            override fun onError(exception: FacebookException) {
                val resultIntent = Intent()
                resultIntent.putExtra(ERROR_REASON, exception.message)
                // RESULT_FIRST_USER marks an error, so the caller can tell it apart from a cancel
                // (RESULT_CANCELED) or a success (RESULT_OK).
                setResult(RESULT_FIRST_USER, resultIntent)
                finish()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Hands the login result to the callback manager, which dispatches it to the callback
        // registered in initSocialLogin.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initSocialLogin()
        setContentView(R.layout.facebook_login_activity)
        // Logs out of any current session first, so the read-permission login always starts
        // afresh.
        LoginManager.getInstance().logOut()
        Log.d(TAG, "logInWithReadPermissions")
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"))
    }

    companion object {
        private const val TAG = "FacebookActivity"
        const val FACEBOOK_LOGIN_ACTIVITY_REQUEST_CODE = 1462
        const val ACCESS_TOKEN = "accessToken"
        const val GRANTED_PERMISSIONS = "grantedPermissions"
        const val ERROR_REASON = "errorReason"
    }
}
