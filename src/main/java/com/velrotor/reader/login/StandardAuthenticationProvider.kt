package com.velrotor.reader.login

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.fragment.app.Fragment

/**
 * How the reader logs a user in. The app names its provider in the authentication_provider
 * resource; the reader creates it by reflection.
 */
open class StandardAuthenticationProvider {

    open fun getLoginFragment(): Fragment = StandardLoginFragment()

    /**
     * The extra data sent with a login: the alternative input as one key=value pair, "" when
     * there is none.
     */
    open fun composeExtra(alternativeInput: String?): String =
        if (alternativeInput.isNullOrBlank()) "" else "alternative_input=${Uri.encode(alternativeInput)}"

    /**
     * Forgets the logged-in user.
     */
    open fun onLogout(activity: Activity) {
        activity.applicationContext.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE)
            .edit().remove(USER_ID).apply()
    }

    companion object {
        const val USER_PREFERENCES = "user_preferences"
        const val USER_ID = "user_id"

        @JvmStatic
        fun isLoggedIn(context: Context): Boolean =
            context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE).getString(USER_ID, null) != null
    }
}
