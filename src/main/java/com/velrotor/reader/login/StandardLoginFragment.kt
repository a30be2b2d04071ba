package com.velrotor.reader.login

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.velrotor.reader.Application
import com.velrotor.reader.adapters.ArchiveSearchAdapterAuthenticate
import com.velrotor.reader.base.model.ProvisionalKt
import com.velrotor.reader.base.network.ReaderBackend
import com.velrotor.reader.base.utils.L
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The reader's login screen. Providers subclass it with their own way of finding the user.
 */
open class StandardLoginFragment : Fragment() {

    val viewModel = LoginViewModel()

    private var alternativeInput: String? = null

    fun setAlternativeInputFromIntent(input: String?) {
        alternativeInput = input
    }

    inner class LoginViewModel {
        private var provisionalItem: ProvisionalKt.ProvisionalItem? = null

        fun setProvisionalItem(item: ProvisionalKt.ProvisionalItem?) {
            provisionalItem = item
        }

        /**
         * Logs in at the reader backend and keeps the user id it answers. Then the provisional
         * issue opens, if one is set, and the login screen closes; a refused login shows why.
         */
        fun login(email: String?, sub: String?) {
            val extra = Application.getAuthenticationProvider().composeExtra(alternativeInput)
            Single.fromCallable { ReaderBackend().login(email, sub, extra) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ userId ->
                    val activity = activity ?: return@subscribe
                    activity.getSharedPreferences(StandardAuthenticationProvider.USER_PREFERENCES, Context.MODE_PRIVATE)
                        .edit().putString(StandardAuthenticationProvider.USER_ID, userId).apply()
                    provisionalItem?.let { ArchiveSearchAdapterAuthenticate.openIssue(activity, it, 1, null) }
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                }, { error ->
                    L.error(TAG, "login refused", error)
                    context?.let { Toast.makeText(it, error.message, Toast.LENGTH_LONG).show() }
                })
        }
    }

    companion object {
        private const val TAG = "StandardLoginFragment"
    }
}
