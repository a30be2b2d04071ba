/*
 * Reads and writes a VerifyResult.Success as a JSON object with one string field, pipLoginToken,
 * through Moshi's string adapter. fromJson walks the object by matching names against a prebuilt
 * options table. It skips unknown names and insists the token is present and non-null. toJson
 * writes the same single field back.
 */
package net.pellatix.pipoidcsdk.client

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * A [JsonAdapter] for [VerifyResult.Success].
 */
class VerifyResult_SuccessJsonAdapter(
  moshi: Moshi
) : JsonAdapter<VerifyResult.Success>() {
  /**
   * Position in this table is the index selectName returns, so 0 means pipLoginToken.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("pipLoginToken")
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "pipLoginToken")

  override fun toString(): String = buildString(42) {
    append("GeneratedJsonAdapter(").append("VerifyResult.Success").append(')')
  }

  override fun fromJson(reader: JsonReader): VerifyResult.Success {
    var pipLoginToken: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated pipLoginToken key overwrites the earlier value, so the last one wins.
      when (reader.selectName(options)) {
        0 -> {
          pipLoginToken = stringAdapter.fromJson(reader)
          if (pipLoginToken == null) {
            throw Util.unexpectedNull("pipLoginToken", "pipLoginToken", reader)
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
    // A missing key gets past the loop with the token still null and fails here, while an explicit
    // null already failed inside the loop.
    return VerifyResult.Success(
        pipLoginToken = pipLoginToken ?: throw Util.missingProperty("pipLoginToken",
            "pipLoginToken", reader)
    )
  }

  /**
   * Nulls are rejected, so callers needing null support must use nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: VerifyResult.Success?) {
    if (value_ == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("pipLoginToken")
    stringAdapter.toJson(writer, value_.pipLoginToken)
    writer.endObject()
  }
}
