/*
 * Converts TokenResponse to and from a JSON object with the string fields access_token,
 * refresh_token and id_token, using Moshi. One shared String adapter reads and writes all three
 * fields. Reading collects each field in a local and skips unknown names. It throws at once on an
 * explicit null, or after endObject on an absent field. Writing refuses a null value and emits the
 * three fields in a fixed order.
 */
package net.pellatix.pipoidcsdk.client

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class TokenResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<TokenResponse>() {
  private val options: JsonReader.Options =
      JsonReader.Options.of("access_token", "refresh_token", "id_token")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "access_token")

  public override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("TokenResponse").append(')') }

  public override fun fromJson(reader: JsonReader): TokenResponse {
    var accessToken: String? = null
    var refreshToken: String? = null
    var idToken: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Indices follow the order given to Options.of: access_token 0, refresh_token 1, id_token 2,
      // any other name -1. Fields may arrive in any order, and a repeated field keeps its last
      // value.
      when (reader.selectName(options)) {
        0 -> {
          accessToken = stringAdapter.fromJson(reader)
          if (accessToken == null) {
            throw Util.unexpectedNull("access_token", "access_token", reader)
          }
        }
        1 -> {
          refreshToken = stringAdapter.fromJson(reader)
          if (refreshToken == null) {
            throw Util.unexpectedNull("refresh_token", "refresh_token", reader)
          }
        }
        2 -> {
          idToken = stringAdapter.fromJson(reader)
          if (idToken == null) {
            throw Util.unexpectedNull("id_token", "id_token", reader)
          }
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All three tokens are required: an object holding only access_token and id_token fails here,
    // naming refresh_token.
    return TokenResponse(
        access_token = accessToken ?: throw Util.missingProperty("access_token", "access_token",
            reader),
        refresh_token = refreshToken ?: throw Util.missingProperty("refresh_token",
            "refresh_token", reader),
        id_token = idToken ?: throw Util.missingProperty("id_token", "id_token", reader)
    )
  }

  /**
   * Keys are always written as access_token, refresh_token, id_token, whatever order they were
   * read in.
   */
  public override fun toJson(writer: JsonWriter, value: TokenResponse?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("access_token")
    stringAdapter.toJson(writer, value.access_token)
    writer.name("refresh_token")
    stringAdapter.toJson(writer, value.refresh_token)
    writer.name("id_token")
    stringAdapter.toJson(writer, value.id_token)
    writer.endObject()
  }
}
