/*
 * Wraps the identity server's REST endpoints for authorize, native login, non-interactive login
 * and account verification. One shared OkHttp client backs both the Retrofit service and the raw
 * request that the non-interactive login sends. The blocking methods return sealed LoginResult or
 * VerifyResult values. The callback methods run the network work in a GlobalScope coroutine on the
 * IO dispatcher and report through the supplied callbacks. Both login paths end by reading the
 * id_token from the fragment of a redirect's Location header.
 */
package net.pellatix.pipoidcsdk.client

import android.net.Uri
import android.util.Log
import com.squareup.moshi.Moshi
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.pellatix.pipoidcsdk.onErrorCallback
import net.pellatix.pipoidcsdk.service.AnalyticsService
import net.pellatix.pipoidcsdk.service.AuthorizeUrlBuilder
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The clientId field is read only by verifyAccount; authorize and both login methods use the
 * clientId passed to each call instead.
 */
internal class OidcRestClient(baseUrl: String,
                              private val analyticsService: AnalyticsService,
                              private val clientId: String) {

    companion object {
        private const val SCOPES = "openid email"
        private const val ID_TOKEN_PAR = "id_token="

        /**
         * Splits the URL fragment on '&' and returns the value of the first pair that starts with
         * id_token=. For example, fragment state=s1&id_token=abc yields abc. With no fragment, or
         * no such pair, the result is null. The value is returned as written, without
         * percent-decoding.
         */
        internal fun extractIdTokenFromCallbackUrl(callbackUrl: String?): String? {
            return Uri.parse(callbackUrl)?.fragment?.let {
                it.split("&").firstOrNull { it.startsWith(ID_TOKEN_PAR) }
                    ?.substringAfter(ID_TOKEN_PAR)
            }
        }

        private const val RESPONSE_TYPE = "id_token"
    }

    internal val oidcService: OidcService

    /**
     * Retrofit and nonInteractiveLogin share this client, so the redirect setting applies to both.
     */
    private val httpClient = OkHttpClient.Builder().followRedirects(true).build()
    /**
     * Turns verifyAccount's non-2xx error bodies into OidcErrorCode values.
     */
    private val errorCodeAdapter = Moshi.Builder()
        .build()
        .adapter(OidcErrorCode::class.java)

    /**
     * Retrofit rejects a malformed base URL, or one whose path does not end in '/', so
     * construction fails here in that case.
     */
    init {
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(MoshiConverterFactory.create())
            .client(httpClient)
            .build()

        oidcService = retrofit.create(OidcService::class.java)
    }

    /**
     * string() reads the body to the end, and a body can be read only once.
     */
    private fun parseVerificationError(verifyError: ResponseBody): OidcErrorCode? {
        return errorCodeAdapter.fromJson(verifyError.string())
    }

    fun authorize(clientId: String,
                  successCallback: (NativeAuthorize) -> Unit,
                  errorCallback: (String, Int) -> Unit) {

        // execute() blocks, so the request runs on an IO thread, not the caller's.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // State and nonce are new random UUIDs on every call, and this object does not
                // store them.
                val authorizeResult = oidcService.authorize(
                    clientId = clientId,
                    responseType = RESPONSE_TYPE,
                    redirectUri = AuthorizeUrlBuilder.getRestRedirectUri(),
                    scopes = SCOPES,
                    state = UUID.randomUUID().toString(),
                    nonce = UUID.randomUUID().toString()
                ).execute()

                val code = authorizeResult.code()
                // Any status outside 2xx, such as 401, goes to the error callback with that
                // status. Only a 2xx switches to the main thread for the success callback.
                if (code !in 200..299) {
                    errorCallback.onErrorCallback("Error occurred when calling authorize", code)
                } else {
                    withContext(Dispatchers.Main) {
                        successCallback(authorizeResult.body()?.nativeAuthorize!!)
                    }
                }
            } catch (e: Exception) {
                val exceptionMessage = "Exception when calling authorize: ${e.message}"
                // -1 stands in for a status code when no HTTP response was obtained.
                errorCallback.onErrorCallback(exceptionMessage, -1)
            }
        }
    }

    fun nativeLogin(successCallback: (String) -> Unit,
                    errorCallback: (String, Int) -> Unit,
                    clientId: String,
                    ticket: String,
                    userName: String,
                    password: String) {

        GlobalScope.launch(Dispatchers.IO) {
            try {
                val loginResponse = oidcService
                    .nativeLogin(NativeLoginRequest(userName, password, clientId, ticket))
                    .execute()

                withContext(Dispatchers.Main) {
                    // Only 302 or 303 count as a completed login, because the token arrives in the
                    // redirect target. A 200, for example, goes to the error callback with code
                    // 200.
                    when (val code = loginResponse.code()) {
                        302, 303 -> {
                            // The header is read from the raw OkHttp response that Retrofit wraps.
                            val redirectUrl = loginResponse.raw().header("Location")
                            val idToken = extractIdTokenFromCallbackUrl(redirectUrl)
                            if (idToken != null) {
                                withContext(Dispatchers.Main) { successCallback(idToken) }
                            } else {
                                errorCallback.onErrorCallback("Error occurred when logging in", code)
                            }
                        }
                        else -> errorCallback.onErrorCallback("Error occurred when logging in", code)
                    }
                }
            } catch (e: Exception) {
                // -1 marks an exception rather than an HTTP status.
                errorCallback.onErrorCallback("Unexpected Exception when logging in: ${e.message}", -1)
            }
        }
    }

    /**
     * Blocks the calling thread. The callback overload below calls it through the IO dispatcher.
     */
    fun nonInteractiveLogin(url: URL,
                            clientId: String): LoginResult {
        val request = Request.Builder()
            .url(url)
            .build()

        return try {
            // use closes the response whether a result is returned or an exception is thrown.
            httpClient.newCall(request).execute().use {
                if (it.isRedirect) {
                    val redirectUrl = it.header("Location")
                    val setCookie = it.header("set-cookie")
                    // The Set-Cookie value, which may be null, is published before the token is
                    // checked. So the event is sent for failed logins too.
                    analyticsService.publishLoginTypeEvent(setCookie, clientId)
                    val idToken = extractIdTokenFromCallbackUrl(redirectUrl)
                    if (idToken != null) {
                        LoginResult.Success(idToken)
                    } else {
                        val message = "Non interactive nativeLogin failed due to: not logged in"
                        Log.i("PIPOIDC_MODULE", "$message - $redirectUrl")
                        // A redirect without an id_token in its fragment is reported as
                        // NOT_LOGGED_IN, not as an unknown error.
                        LoginResult.Failure(message, OidcErrorCode.NOT_LOGGED_IN, null)
                    }
                } else {
                    LoginResult.Failure("Response is not a redirect, failing", OidcErrorCode.UNKNOWN_ERROR, null)
                }
            }
        } catch (e: Exception) {
            val message = "Exception when performing non interactive nativeLogin: ${e.message}"
            Log.w("PIPOIDC_MODULE", message, e)
            LoginResult.Failure(message, OidcErrorCode.UNKNOWN_ERROR, e)
        }
    }

    /**
     * Blocking form; the callback overload below runs it on the IO dispatcher.
     */
    fun verifyAccount(token: String): VerifyResult {
        return try {
            val verificationResult = oidcService.verifyAccount(token, clientId).execute()

            when (val statusCode = verificationResult.code()) {
                in 200..299 -> VerifyResult.Success(
                    verificationResult.body()?.pipLoginToken!!
                )
                else -> {
                    // The token-expired code gives its own failure type. An unparsable body, or
                    // any other code, falls through to VerificationUnknownException carrying the
                    // HTTP status.
                    val errorResponse = parseVerificationError(verificationResult.errorBody()!!)
                    when (errorResponse?.errorCode) {
                        OidcErrorCode.VERIFICATION_TOKEN_EXPIRED -> VerifyResult.Failure.VerificationExpiredException(
                            "This url and token is expired.",
                            null
                        )
                        else -> VerifyResult.Failure.VerificationUnknownException(
                            "Unexpected response code: $statusCode",
                            null
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // The caught exception is kept as the cause, unlike the status-code failures, which
            // pass null.
            VerifyResult.Failure.VerificationUnknownException(
                "Exception when verifying: ${e.message}",
                e
            )
        }
    }

    fun verifyAccount(token: String,
                      successCallback: (String) -> Unit,
                      errorCallback: (String, String) -> Unit) {

        // Starts on Main and switches to IO only for the blocking call, so both callbacks run on
        // the main thread.
        GlobalScope.launch(Dispatchers.Main) {
            val result = withContext(Dispatchers.IO) {
                verifyAccount(token)
            }
            when (result) {
                is VerifyResult.Success -> successCallback(result.pipLoginToken)
                is VerifyResult.Failure -> errorCallback(result.message, result.errorCode)
            }
        }
    }

    fun nonInteractiveLogin(successCallback: (String) -> Unit,
                            errorCallback: (String, String) -> Unit,
                            url: URL,
                            clientId: String) {
        // Same pattern as verifyAccount above: the blocking login runs on IO, and the result is
        // delivered on Main.
        GlobalScope.launch(Dispatchers.Main) {
            val result = withContext(Dispatchers.IO) {
                nonInteractiveLogin(url, clientId)
            }
            when (result) {
                is LoginResult.Success -> successCallback(result.idToken)
                is LoginResult.Failure -> errorCallback(result.message, result.errorCode)
            }
        }
    }
}
