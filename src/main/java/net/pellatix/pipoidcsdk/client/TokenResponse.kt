/*
 * Tokens parsed from nativeLogin; the snake_case property names are the JSON keys.
 */
package net.pellatix.pipoidcsdk.client

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class TokenResponse(
    val access_token: String,
    val refresh_token: String,
    val id_token: String
)
