package com.velrotor.reader.login

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.velrotor.reader.Application
import com.velrotor.reader.R

/**
 * Hosts the login fragment of the app's authentication provider.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.login_container })
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.login_container, Application.getAuthenticationProvider().getLoginFragment())
                .commitNow()
        }
    }

    /**
     * The fragment starts its screens from this activity, so their results are passed on to it.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        supportFragmentManager.findFragmentById(R.id.login_container)?.onActivityResult(requestCode, resultCode, data)
    }
}
