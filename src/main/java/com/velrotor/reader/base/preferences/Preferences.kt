package com.velrotor.reader.base.preferences

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Properties kept in the SharedPreferences of the given name.
 */
open class Preferences(context: Context, name: String) {

    private val sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * A String? property stored under [name]; setting null removes it.
     */
    protected fun key(name: String, default: String?) = object : ReadWriteProperty<Any, String?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): String? =
            sharedPreferences.getString(name, default)

        override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) {
            if (value == null) {
                sharedPreferences.edit().remove(name).apply()
            } else {
                sharedPreferences.edit().putString(name, value).apply()
            }
        }
    }
}
