/*
 * Converts OidcErrorCode to and from a JSON object with one errorCode string field, using Moshi.
 * Reading matches names against a prepared option list and skips unknown fields. It fails on an
 * explicit null at once, or on a missing errorCode after the object ends. Writing refuses a null
 * value and emits the single field.
 */
package net.pellatix.pipoidcsdk.client

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class OidcErrorCodeJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<OidcErrorCode>() {
  private val options: JsonReader.Options = JsonReader.Options.of("errorCode")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "errorCode")

  public override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("OidcErrorCode").append(')') }

  public override fun fromJson(reader: JsonReader): OidcErrorCode {
    var errorCode: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName gives 0 for errorCode and -1 for any other name; a repeated errorCode
      // overwrites the earlier value.
      when (reader.selectName(options)) {
        0 -> {
          errorCode = stringAdapter.fromJson(reader)
          if (errorCode == null) {
            throw Util.unexpectedNull("errorCode", "errorCode", reader)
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
    // A missing errorCode throws only here, after the whole object has been consumed.
    return OidcErrorCode(
        errorCode = errorCode ?: throw Util.missingProperty("errorCode", "errorCode", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value: OidcErrorCode?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("errorCode")
    stringAdapter.toJson(writer, value.errorCode)
    writer.endObject()
  }
}
