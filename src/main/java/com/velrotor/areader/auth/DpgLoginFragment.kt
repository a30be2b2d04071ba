/*
 * Shows a login layout whose button opens the PIP web-view activity for a result. It then reads
 * the returned ID token, takes its email and sub claims, stores sub in the PIP preferences and
 * passes both values to the view model's login. When the view is created, it also hands any
 * provisional item and alternative input from the activity intent or saved state to the inherited
 * login logic. The request is started on the hosting activity, so this fragment's onActivityResult
 * sees the result only if that activity passes it on.
 */
package com.velrotor.areader.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.annotation.Keep
import be.pellatix.red.mobile.android.tvf.R
import com.auth0.android.jwt.JWT
import com.velrotor.reader.base.model.ProvisionalKt
import com.velrotor.reader.base.utils.L
import com.velrotor.reader.login.StandardLoginFragment
import com.velrotor.reader.utilities.ActivityUtility
import org.json.JSONException

@Keep
class DpgLoginFragment : StandardLoginFragment() {
    private var loginFragmentView: View? = null
    private var mLoginButton: Button? = null

    private val TAG = DpgLoginFragment::class.java.simpleName

    /**
     * This request code links the web-view result to this sign-in flow. Results with other codes
     * go only to the parent handler.
     */
    private val PIP_AUTH = 4200

    private fun signIn() {
        val intent = Intent(context, DpgPipLoginWebViewActivity::class.java)
        // If the fragment is detached, activity is null and the tap does nothing.
        activity?.startActivityForResult(intent, PIP_AUTH)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == PIP_AUTH) {
            if (resultCode == Activity.RESULT_OK) {

                if (data != null) {
                    // A missing or whitespace-only token counts as no token, so no login is
                    // attempted.
                    val token = data.getStringExtra("pip_idtoken")?.takeIf { it.isNotBlank() }
                    try {
                        if (token != null) {
                            val jwt = JWT(token)
                            val email = jwt.getClaim("email").asString()
                            val sub = jwt.getClaim("sub").asString()
                            // Sub is saved before login so that
                            // DpgAuthenticateProvider.composeExtra can append it to the extra
                            // string.
                            DpgPipPref.create().sub = sub
                            viewModel.login(email, sub)

                        }
                    } catch (e: JSONException) {
                        // Only JSONException is caught here, so a failed decode is logged and the
                        // user stays on the login screen.
                        L.e(TAG, "decode exception: ${e.localizedMessage}")
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        loginFragmentView = inflater.inflate(R.layout.fragment_dpg_login, container, false)

        // Both lookups use keys that are shared with the activity intent and the saved instance
        // state.
        val provisional: ProvisionalKt.ProvisionalItem? = ActivityUtility.getParcelable(activity?.intent, savedInstanceState, "loginbuy.provisional_key")
        viewModel.setProvisionalItem(provisional)
        setAlternativeInputFromIntent(ActivityUtility.getParcelable(activity?.intent, savedInstanceState, "loginbuy.alternative_input_key"))

        return loginFragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mLoginButton = view.findViewById(R.id.sign_in_button)

        mLoginButton?.setOnClickListener { signIn() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
