/*
 * Robolectric tests that drive the login from the kiosk's login button through LoginActivity and
 * its DpgLoginFragment into DpgPipLoginWebViewActivity. They then check what the login leaves in
 * shared preferences. loginScreen builds the kiosk, follows its recorded intent into LoginActivity
 * and presses sign-in, returning the login activity and the web view intent it started for a
 * result. Results are fed back with receiveResult, which reaches the fragment through
 * LoginActivity's onActivityResult. userId reads the same user_preferences entry that the standard
 * provider writes and clears.
 */
package com.velrotor.areader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import be.pellatix.red.mobile.android.tvf.R
import com.velrotor.areader.auth.DpgAuthenticateProvider
import com.velrotor.areader.auth.DpgLoginFragment
import com.velrotor.areader.auth.DpgPipLoginWebViewActivity
import com.velrotor.areader.auth.DpgPipPref
import com.velrotor.areader.ui.WelcomeScreenKioskActivity
import com.velrotor.reader.login.LoginActivity
import net.pellatix.pipoidcsdk.PipOidc
import net.pellatix.pipoidcsdk.client.LoginResult
import net.pellatix.pipoidcsdk.service.AuthorizeUrlBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class DpgLoginTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private fun userId() = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).getString("user_id", null)

    @Before
    fun setUp() = StandIn.ensureRunning()

    /** A login screen opened from the kiosk, with its sign-in button pressed. */
    private fun loginScreen(): Pair<LoginActivity, Intent> {
        val kiosk = Robolectric.buildActivity(WelcomeScreenKioskActivity::class.java).setup().get()
        kiosk.findViewById<android.view.View>(R.id.kiosk_login).performClick()
        // A click only records the intent and starts nothing under Robolectric, so the login
        // activity is built from that recorded intent.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(kiosk).nextStartedActivity).setup().get()
        assertTrue(login.supportFragmentManager.findFragmentById(R.id.login_container) is DpgLoginFragment)
        login.findViewById<android.view.View>(R.id.sign_in_button).performClick()
        // The fragment starts the web view for a result through its activity, so the intent shows
        // up among the activity's started-for-result intents.
        val pip = shadowOf(login).nextStartedActivityForResult
        assertEquals(DpgPipLoginWebViewActivity::class.java.name, pip.intent.component!!.className)
        return login to pip.intent
    }

    /** Button -> PIP web view -> id token -> email/sub -> reader login -> sub and user id kept. */
    @Test
    fun loginThroughThePipWebView() {
        val (login, pipIntent) = loginScreen()
        val pip = Robolectric.buildActivity(DpgPipLoginWebViewActivity::class.java, pipIntent).setup().get()
        val webView = pip.findViewById<FrameLayout>(R.id.pip_framelayout).getChildAt(0) as WebView
        // The cast to Success fails the test if the non-interactive login returns any other
        // result.
        val idToken = (PipOidc.loginNonInteractive("plt-1001", AuthorizeUrlBuilder.TokenType.PIP_LOGIN) as LoginResult.Success).idToken
        // The state sent back is copied from the last URL the web view loaded.
        val state = android.net.Uri.parse(shadowOf(webView).lastLoadedUrl).getQueryParameter("state")
        // A true return means the web view client handled this redirect itself instead of letting
        // the web view load it.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "http://localhost:8089/oidc/continue#id_token=$idToken&state=$state"))
        assertTrue(pip.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(pip).resultCode)

        // Hands the web view's result code and intent back to the login screen, as the system
        // would after that activity finishes.
        shadowOf(login).receiveResult(pipIntent, shadowOf(pip).resultCode, shadowOf(pip).resultIntent)
        assertEquals("sub-1001", DpgPipPref.create().sub)
        // The backend login runs on an io scheduler and answers on the main thread later, so the
        // test waits until the activity is finishing before checking its result.
        StandIn.await { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(userId()!!.startsWith("user-"))
    }

    /** Login errors: a missing or blank token is ignored; a refused login shows a message and stays. */
    @Test
    fun blankTokenIgnoredAndRefusedLoginStays() {
        val (login, pipIntent) = loginScreen()
        // A blank token and then no token at all are delivered; neither stores a sub, which stays
        // empty.
        shadowOf(login).receiveResult(pipIntent, Activity.RESULT_OK, Intent().putExtra("pip_idtoken", " "))
        shadowOf(login).receiveResult(pipIntent, Activity.RESULT_OK, Intent())
        assertEquals("", DpgPipPref.create().sub)

        // a token without a sub claim: the reader backend refuses the login
        val noSub = "eyJhbGciOiJub25lIn0.eyJlbWFpbCI6InJlYWRlckBleGFtcGxlLmNvbSJ9.sig"
        shadowOf(login).receiveResult(pipIntent, Activity.RESULT_OK, Intent().putExtra("pip_idtoken", noSub))
        // The refusal arrives later, through the login's error handler, which shows the error
        // message as a toast.
        StandIn.await { ShadowToast.getLatestToast() != null }
        assertEquals("email and sub are required", ShadowToast.getTextOfLatestToast())
        // The error path neither finishes the activity nor stores a user id.
        assertFalse(login.isFinishing)
        assertNull(userId())
    }

    /** The provider's login fragment, the extra with and without a stored sub, and logout. */
    @Test
    fun authenticateProviderComposesExtraAndLogsOut() {
        val provider = DpgAuthenticateProvider()
        assertTrue(provider.getLoginFragment() is DpgLoginFragment)
        // With no stored sub, the extra holds only the alternative input, in the standard
        // provider's key=value form.
        assertEquals("alternative_input=abc", provider.composeExtra("abc"))
        DpgPipPref.create().sub = "sub-1001"
        assertEquals("alternative_input=abc&sub=sub-1001", provider.composeExtra("abc"))
        // With a null input the separator stays, so the extra starts with & before sub.
        assertEquals("&sub=sub-1001", provider.composeExtra(null))

        context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit().putString("user_id", "user-1").apply()
        // Logout clears both the stored sub and the user id written just above.
        provider.onLogout(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertEquals("", DpgPipPref.create().sub)
        assertNull(userId())
        // After logout, with no sub and an empty input, the extra is empty.
        assertEquals("", provider.composeExtra(""))
    }
}
