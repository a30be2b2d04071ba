/*
 * Credentials, client id and ticket sent as the JSON body of nativeLogin.
 */
package net.pellatix.pipoidcsdk.client

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class NativeLoginRequest(
    val userName: String,
    val password: String,
    val clientId: String,
    val ticket: String,
)
