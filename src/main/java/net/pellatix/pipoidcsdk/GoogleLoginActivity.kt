/*
 * Runs a Google sign-in that asks for the user's email and a server auth code, then returns the
 * code or an error to the activity that launched it. onCreate starts the sign-in intent under
 * GOOGLE_ACTIVITY_REQUEST_CODE. onActivityResult reads the account for that code and finishes with
 * RESULT_OK and the CODE extra, RESULT_CANCELED when the user cancelled, or RESULT_FIRST_USER with
 * ERROR_REASON for any other failure.
 */
package net.pellatix.pipoidcsdk

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException

internal class GoogleLoginActivity : AppCompatActivity() {

    private fun initSocialLogin() {
        val googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestServerAuthCode(getString(R.string.google_client_id))
            .requestEmail()
            .build()
        val googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions)
        startActivityForResult(googleSignInClient.signInIntent, GOOGLE_ACTIVITY_REQUEST_CODE)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results that carry any other request code are ignored, and the activity stays open.
        if (requestCode == GOOGLE_ACTIVITY_REQUEST_CODE) {
            val googleSignInAccount = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when sign-in failed, which sends control to the
                // catch block.
                val account = googleSignInAccount.getResult(ApiException::class.java)
                val intent = Intent()
                // If the account is null, the CODE extra is set to null while the result is still
                // RESULT_OK.
                intent.putExtra(CODE, account?.serverAuthCode)
                setResult(RESULT_OK, intent)
                finish()
            } catch (apiException: ApiException) {
                val intent = Intent()
                // Check if user cancelled the login request or an error occurred
                if (apiException.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    setResult(RESULT_CANCELED, intent)
                    finish()
                } else {
                    intent.putExtra(ERROR_REASON, apiException.message)
                    setResult(RESULT_FIRST_USER, intent)
                    finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initSocialLogin()
        setContentView(R.layout.google_login_activity)
    }

    companion object {
        /**
         * This is the request code for the sign-in intent this activity launches itself; it has to
         * match the check in onActivityResult.
         */
        const val GOOGLE_ACTIVITY_REQUEST_CODE = 4589
        const val GOOGLE_LOGIN_ACTIVITY_REQUEST_CODE = 7564
        const val CODE = "code"
        const val ERROR_REASON = "errorReason"
    }
}
