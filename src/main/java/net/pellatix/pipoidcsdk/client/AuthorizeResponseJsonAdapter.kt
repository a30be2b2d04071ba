/*
 * Converts AuthorizeResponse to and from JSON with Moshi, handing the nested nativeAuthorize
 * object to a NativeAuthorize adapter taken from the Moshi instance. Reading skips unknown keys
 * but requires nativeAuthorize to be present and non-null.
 */
package net.pellatix.pipoidcsdk.client

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class AuthorizeResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AuthorizeResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("nativeAuthorize")

  private val nativeAuthorizeAdapter: JsonAdapter<NativeAuthorize> =
      moshi.adapter(NativeAuthorize::class.java, emptySet(), "nativeAuthorize")

  /**
   * Capacity 39 is the exact length: 21 for the prefix, 17 for the class name and 1 for the
   * bracket.
   */
  public override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("AuthorizeResponse").append(')') }

  public override fun fromJson(reader: JsonReader): AuthorizeResponse {
    var nativeAuthorize: NativeAuthorize? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName gives 0 for nativeAuthorize and -1 for any other key, and a repeated key
      // overwrites the earlier value.
      when (reader.selectName(options)) {
        0 -> {
          nativeAuthorize = nativeAuthorizeAdapter.fromJson(reader)
          if (nativeAuthorize == null) {
            throw Util.unexpectedNull("nativeAuthorize", "nativeAuthorize", reader)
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
    // An absent key can only be detected once the whole object has been read, so the
    // missing-property failure is raised here rather than in the loop.
    return AuthorizeResponse(
        nativeAuthorize = nativeAuthorize ?: throw
            Util.missingProperty("nativeAuthorize", "nativeAuthorize", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value: AuthorizeResponse?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("nativeAuthorize")
    nativeAuthorizeAdapter.toJson(writer, value.nativeAuthorize)
    writer.endObject()
  }
}
