/*
 * Reads and writes NativeAuthorize as a JSON object with one string ticket, using Moshi's String
 * adapter, and skips other keys when reading.
 */
package net.pellatix.pipoidcsdk.client

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class NativeAuthorizeJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<NativeAuthorize>() {
  private val options: JsonReader.Options = JsonReader.Options.of("ticket")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "ticket")

  /**
   * 37 characters: 21 for the prefix, 15 for the class name and 1 for the closing bracket.
   */
  public override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("NativeAuthorize").append(')') }

  public override fun fromJson(reader: JsonReader): NativeAuthorize {
    var ticket: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          ticket = stringAdapter.fromJson(reader)
          // An explicit JSON null fails at once, while an absent ticket fails only after the
          // object ends.
          if (ticket == null) {
            throw Util.unexpectedNull("ticket", "ticket", reader)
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
    return NativeAuthorize(
        ticket = ticket ?: throw Util.missingProperty("ticket", "ticket", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value: NativeAuthorize?) {
    // Null is refused because this adapter is not null-safe; a caller that needs null should wrap
    // it with nullSafe().
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ticket")
    stringAdapter.toJson(writer, value.ticket)
    writer.endObject()
  }
}
