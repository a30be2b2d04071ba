/*
 * Tests the native TV login screen from start to finish. loginScreen asks
 * PipOidc.getNativeLoginIntent for an intent from a plain host activity, waits for it and starts
 * PipOidcTvLoginActivity with it. submit fills in both fields and clicks login, and finishedResult
 * waits until the screen finishes and decodes its result intent with getResult. Valid credentials
 * give a Success for subject sub-1001. Blank input and a wrong password keep the screen open,
 * while other failures end it with an Error.
 */
package net.pellatix.pipoidcsdk.tv

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.auth0.android.jwt.JWT
import net.pellatix.pipoidcsdk.PipOidc
import net.pellatix.pipoidcsdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandIn

/** Native (TV) login from getNativeLoginIntent to getResult. */
@RunWith(RobolectricTestRunner::class)
class PipOidcTvLoginActivityTest {

    @Before
    fun setUp() {
        StandIn.ensureRunning()
        // Each test starts from this client id and base URL.
        PipOidc.init { clientId = "tvf-tv"; baseUrl = "http://localhost:8089/oidc/" }
    }

    private fun loginScreen(): PipOidcTvLoginActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        var intent: Intent? = null
        PipOidc.getNativeLoginIntent(host, { intent = it }, { _, _ -> })
        StandIn.await { intent != null }
        return Robolectric.buildActivity(PipOidcTvLoginActivity::class.java, intent).setup().get()
    }

    private fun submit(screen: PipOidcTvLoginActivity, email: String, password: String) {
        screen.findViewById<EditText>(R.id.pipTvInputEmail).setText(email)
        screen.findViewById<EditText>(R.id.pipTvInputPassword).setText(password)
        screen.findViewById<TextView>(R.id.pipTvButtonLogin).performClick()
    }

    private fun finishedResult(screen: PipOidcTvLoginActivity): PipOidcTvLoginActivity.Result {
        StandIn.await { screen.isFinishing }
        return PipOidcTvLoginActivity.getResult(shadowOf(screen).resultIntent)
    }

    @Test
    fun credentialsGiveTheIdToken() {
        val screen = loginScreen()
        submit(screen, "reader@example.com", "secret")
        val result = finishedResult(screen)
        assertEquals("sub-1001", JWT((result as PipOidcTvLoginActivity.Result.Success).idToken).subject)
    }

    @Test
    fun blankFieldsAndWrongPasswordKeepTheScreenOpen() {
        val screen = loginScreen()
        // A whitespace-only email counts as blank, so both fields get an error.
        submit(screen, " ", "")
        assertNotNull(screen.findViewById<EditText>(R.id.pipTvInputEmail).error)
        assertNotNull(screen.findViewById<EditText>(R.id.pipTvInputPassword).error)

        // A valid email clears its field error. The wrong password shows the unauthorized-user
        // text in the error panel once the answer arrives, and the screen stays open, so a retry
        // on the same screen still succeeds.
        submit(screen, "reader@example.com", "wrong")
        assertNull(screen.findViewById<EditText>(R.id.pipTvInputEmail).error)
        val panel = screen.findViewById<TextView>(R.id.pipTvMainFragmentErrorPanel)
        StandIn.await { panel.text.isNotEmpty() }
        assertEquals(screen.getString(R.string.pip_oidc_error_unauthorized_user), panel.text.toString())
        assertFalse(screen.isFinishing)

        submit(screen, "reader@example.com", "secret")
        val result = finishedResult(screen)
        assertEquals("sub-1001", JWT((result as PipOidcTvLoginActivity.Result.Success).idToken).subject)
    }

    @Test
    fun otherFailuresEndTheScreenWithTheError() {
        // The intent is built by hand, bypassing getNativeLoginIntent, with a base URL that
        // answers 404. The screen ends with an Error carrying code 404 and a non-empty message.
        val intent = Intent().putExtra(PipOidcTvLoginActivity.BASE_URL, "http://localhost:8089/nothing/")
            .putExtra(PipOidcTvLoginActivity.CLIENT_ID, "tvf-tv")
        val screen = Robolectric.buildActivity(PipOidcTvLoginActivity::class.java, intent).setup().get()
        submit(screen, "reader@example.com", "secret")
        val result = finishedResult(screen)
        assertEquals(404, (result as PipOidcTvLoginActivity.Result.Error).errorCode)
        assertTrue(result.errorMessage.isNotEmpty())
    }
}
