/*
 * Persists the PIP subject in the "pip_preferences" store, where sub defaults to empty. Each call
 * to create returns a new instance backed by that same store.
 */
package com.velrotor.areader.auth

import androidx.annotation.Keep
import com.velrotor.reader.Application
import com.velrotor.reader.base.preferences.Preferences

@Keep
class DpgPipPref : Preferences(Application.getAppContext(), "pip_preferences") {

    var sub: String? by key("sub", "")
    companion object {

        fun create(): DpgPipPref {
            return DpgPipPref()
        }
    }

}
