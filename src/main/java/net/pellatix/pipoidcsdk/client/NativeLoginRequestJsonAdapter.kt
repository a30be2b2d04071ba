/*
 * Serializes NativeLoginRequest to a JSON object of four string fields and parses it back. One
 * String adapter from Moshi handles every field. Reading skips unknown keys, rejects an explicit
 * null at once and rejects an absent field after the object closes. Writing emits the fields in
 * the fixed order userName, password, clientId, ticket.
 */
package net.pellatix.pipoidcsdk.client

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class NativeLoginRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<NativeLoginRequest>() {
  /**
   * selectName returns indices 0 to 3 for these names in this order, matching the when branches
   * below.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("userName", "password", "clientId", "ticket")

  /**
   * Shared by all four fields; the userName argument is only the first field's name.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userName")

  /**
   * 40 characters: 21 for the prefix, 18 for the class name and 1 for the bracket.
   */
  public override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("NativeLoginRequest").append(')') }

  public override fun fromJson(reader: JsonReader): NativeLoginRequest {
    var userName: String? = null
    var password: String? = null
    var clientId: String? = null
    var ticket: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value, so {"userName":"a","userName":"b"} yields b.
      when (reader.selectName(options)) {
        0 -> {
          userName = stringAdapter.fromJson(reader)
          if (userName == null) {
            throw Util.unexpectedNull("userName", "userName", reader)
          }
        }
        1 -> {
          password = stringAdapter.fromJson(reader)
          if (password == null) {
            throw Util.unexpectedNull("password", "password", reader)
          }
        }
        2 -> {
          clientId = stringAdapter.fromJson(reader)
          if (clientId == null) {
            throw Util.unexpectedNull("clientId", "clientId", reader)
          }
        }
        3 -> {
          ticket = stringAdapter.fromJson(reader)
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
    // The checks run in argument order, so when several fields are absent the error names the
    // first of them, for example userName before password.
    return NativeLoginRequest(
        userName = userName ?: throw Util.missingProperty("userName", "userName", reader),
        password = password ?: throw Util.missingProperty("password", "password", reader),
        clientId = clientId ?: throw Util.missingProperty("clientId", "clientId", reader),
        ticket = ticket ?: throw Util.missingProperty("ticket", "ticket", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value: NativeLoginRequest?) {
    // A top-level null is refused; wrap the adapter with nullSafe() to allow it.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("userName")
    stringAdapter.toJson(writer, value.userName)
    writer.name("password")
    stringAdapter.toJson(writer, value.password)
    writer.name("clientId")
    stringAdapter.toJson(writer, value.clientId)
    writer.name("ticket")
    stringAdapter.toJson(writer, value.ticket)
    writer.endObject()
  }
}
