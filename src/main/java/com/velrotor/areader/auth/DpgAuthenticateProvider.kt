/*
 * Makes the PIP sign-in fragment the login screen, appends the stored PIP subject to the extra
 * string built by the parent class, and clears that subject on logout.
 */
package com.velrotor.areader.auth

import android.app.Activity
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import com.velrotor.reader.login.StandardAuthenticationProvider

@Keep
class DpgAuthenticateProvider : StandardAuthenticationProvider() {

    private val dpgPipPref: DpgPipPref by lazy { DpgPipPref.create() }

    override fun getLoginFragment(): Fragment = DpgLoginFragment()

    override fun composeExtra(alternativeInput: String?): String {
        var extraData = super.composeExtra(alternativeInput)
        val sub = dpgPipPref.sub
        // A null or blank sub leaves the parent's string unchanged, and a sub of "abc" appends
        // "&sub=abc".
        if (sub != null && sub.isNotBlank())
            extraData += "&sub=$sub"

        return extraData
    }

    override fun onLogout(activity: Activity) {
        super.onLogout(activity)
        dpgPipPref.sub = null
    }

}
