/*
 * Login outcome: either an ID token, or a message, error code and optional exception.
 */
package net.pellatix.pipoidcsdk.client

sealed class LoginResult {
    data class Success(val idToken: String) : LoginResult()
    data class Failure(val message: String, val errorCode: String, val exception: Exception?) : LoginResult()
}
