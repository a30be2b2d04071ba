/*
 * Runs a TV login screen that takes an email and password and sends them to
 * OidcRestClient.nativeLogin together with the client id and the ticket from an earlier native
 * authorize step. A caller builds the launch intent with newInstance, which stores baseUrl,
 * clientId and ticket as extras. onCreate reads these into the lateinit fields, so no other method
 * may run before it. The outcome goes back through setResult, and the caller turns the returned
 * intent into a Result with getResult.
 */
package net.pellatix.pipoidcsdk.tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import net.pellatix.pipoidcsdk.R
import net.pellatix.pipoidcsdk.client.NativeAuthorize
import net.pellatix.pipoidcsdk.client.OidcRestClient
import net.pellatix.pipoidcsdk.service.AnalyticsService
import java.net.HttpURLConnection

class PipOidcTvLoginActivity : AppCompatActivity() {

    private lateinit var oidcRestClient: OidcRestClient

    private lateinit var baseUrl: String
    private lateinit var clientId: String
    private lateinit var ticket: String

    private lateinit var analyticsService: AnalyticsService

    /**
     * This is the decoded form of the intent the activity returns, as built by getResult.
     */
    sealed class Result {
        class Success(val idToken: String) : Result()
        class Error(val errorMessage: String, val errorCode: Int) : Result()
    }

    /**
     * Both checks always run, with no short-circuit, so each blank field gets its own error mark
     * in one pass.
     */
    @SuppressWarnings("ComplexCondition")
    private fun isValid(): Boolean {
        var isValid = true

        val emailInput: EditText = findViewById(R.id.pipTvInputEmail)
        if (!isValid(emailInput, R.string.pip_oidc_validation_error_email_is_blank))
            isValid = false

        val passwordInput: EditText = findViewById(R.id.pipTvInputPassword)
        if (!isValid(passwordInput, R.string.pip_oidc_validation_error_password_is_blank))
            isValid = false

        return isValid
    }

    /**
     * A 401 or 400 keeps the activity open and shows the unauthorized message so the user can try
     * again. Any other code closes the activity with the error extras. RESULT_OK is set here too,
     * so callers must tell success from failure by the extras and not by the result code.
     */
    private fun loginErrorCallback(errorMessage: String, errorCode: Int) {
        if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED || errorCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            val mainFragmentErrorPanel = findViewById<TextView>(R.id.pipTvMainFragmentErrorPanel)
            mainFragmentErrorPanel.text = getString(R.string.pip_oidc_error_unauthorized_user)
        } else {
            val intent = Intent()
            intent.putExtra(ERROR_MESSAGE, errorMessage)
            intent.putExtra(ERROR_CODE, errorCode)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * getResult treats the presence of PIP_LOGIN_TOKEN as success, so only this path may set it.
     */
    private fun loginSuccessCallback(pipLoginToken: String) {
        val intent = Intent()
        intent.putExtra(PIP_LOGIN_TOKEN, pipLoginToken)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun loginWithCredentials() {
        if (isValid()) {
            val emailInput: EditText = findViewById(R.id.pipTvInputEmail)
            val email = emailInput.text.toString()

            val passwordInput: EditText = findViewById(R.id.pipTvInputPassword)
            val password = passwordInput.text.toString()

            // The callbacks are passed as method references, and nativeLogin decides when they
            // run.
            oidcRestClient.nativeLogin(::loginSuccessCallback, ::loginErrorCallback, clientId, ticket, email, password)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pipoidc_tv_activity)

        // A missing extra becomes an empty string, so each lateinit field is set before it is
        // used.
        baseUrl = intent?.getStringExtra(BASE_URL) ?: ""
        clientId = intent?.getStringExtra(CLIENT_ID) ?: ""
        ticket = intent?.getStringExtra(TICKET) ?: ""

        analyticsService = AnalyticsService(null)
        oidcRestClient = OidcRestClient(baseUrl, analyticsService, clientId)

        val buttonLogin = findViewById<Button>(R.id.pipTvButtonLogin)
        buttonLogin.setOnClickListener {
            loginWithCredentials()
        }
    }

    /**
     * Null or whitespace-only text fails and puts the message on the field. Valid text clears the
     * error so an earlier mark goes away.
     */
    private fun isValid(editText: EditText, errorMessage: Int): Boolean {
        return if (editText.text == null || editText.text.isBlank()) {
            editText.error = getString(errorMessage)
            false
        } else {
            editText.error = null
            true
        }
    }

    companion object {
        const val BASE_URL = "baseUrl"
        const val CLIENT_ID = "clientId"
        private const val TICKET = "ticket"
        private const val PIP_LOGIN_TOKEN = "pipLoginToken"
        private const val ERROR_MESSAGE = "errorMessage"
        private const val ERROR_CODE = "errorCode"

        internal fun newInstance(context: Context, baseUrl: String, clientId: String, authorizeResponse: NativeAuthorize): Intent {
            val intent = Intent(context, PipOidcTvLoginActivity::class.java)
            intent.putExtra(BASE_URL, baseUrl)
            intent.putExtra(CLIENT_ID, clientId)
            intent.putExtra(TICKET, authorizeResponse.ticket)
            return intent
        }

        /**
         * The token extra wins when present. Otherwise the result is an error with defaults, so an
         * intent with no extras gives Error("", -1).
         */
        fun getResult(data: Intent): Result {
            if (data.hasExtra(PIP_LOGIN_TOKEN)) {
                val pipLoginToken = data.getStringExtra(PIP_LOGIN_TOKEN)
                return Result.Success(pipLoginToken!!)
            }

            val errorMessage = data.getStringExtra(ERROR_MESSAGE) ?: ""
            val errorCode = data.getIntExtra(ERROR_CODE, -1)

            return Result.Error(errorMessage, errorCode)
        }
    }

}
