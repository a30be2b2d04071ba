/*
 * Holds the ticket string from an authorize reply.
 */
package net.pellatix.pipoidcsdk.client

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class NativeAuthorize(
    val ticket: String
)
