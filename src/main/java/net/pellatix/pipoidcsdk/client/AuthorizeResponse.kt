/*
 * Data holder for a parsed authorize reply that wraps its ticket.
 */
package net.pellatix.pipoidcsdk.client

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class AuthorizeResponse(
    val nativeAuthorize: NativeAuthorize
)
