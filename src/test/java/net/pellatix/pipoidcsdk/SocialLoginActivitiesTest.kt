/*
 * Checks how GoogleLoginActivity and FacebookLoginActivity turn the answer of the sign-in activity
 * they start into their own result. answer builds one of them, checks the request code it used,
 * feeds back a result code and intent, and requires the activity to be finishing. For Google, an
 * OK with a server auth code returns it as code, a cancel stays a cancel, and a status code with
 * message becomes RESULT_FIRST_USER. For Facebook, the token and granted permissions are passed
 * on, and an error message becomes errorReason.
 */
package net.pellatix.pipoidcsdk

import android.app.Activity
import android.content.Intent
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The social sign-in activities turn the sign-in screen's answer into their result. */
@RunWith(RobolectricTestRunner::class)
class SocialLoginActivitiesTest {

    /**
     * Only the first activity started for result is checked. receiveResult delivers the answer as
     * if that started activity had returned.
     */
    private fun <T : Activity> answer(type: Class<T>, requestCode: Int, resultCode: Int, data: Intent?): Activity {
        val activity = Robolectric.buildActivity(type).setup().get()
        val signIn = shadowOf(activity).nextStartedActivityForResult
        assertEquals(requestCode, signIn.requestCode)
        shadowOf(activity).receiveResult(signIn.intent, resultCode, data)
        assertTrue(activity.isFinishing)
        return activity
    }

    @Test
    fun googleLoginReturnsTheServerAuthCodeCancelOrError() {
        val ok = answer(GoogleLoginActivity::class.java, 4589, Activity.RESULT_OK,
            Intent().putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, "auth-code"))
        assertEquals(Activity.RESULT_OK, shadowOf(ok).resultCode)
        assertEquals("auth-code", shadowOf(ok).resultIntent.getStringExtra("code"))

        val cancelled = answer(GoogleLoginActivity::class.java, 4589, Activity.RESULT_CANCELED, null)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)

        // RESULT_OK that carries a status code counts as a failure, and code 7 and the message are
        // joined as "7: network".
        val failed = answer(GoogleLoginActivity::class.java, 4589, Activity.RESULT_OK,
            Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, 7).putExtra(GoogleSignIn.EXTRA_STATUS_MESSAGE, "network"))
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(failed).resultCode)
        assertEquals("7: network", shadowOf(failed).resultIntent.getStringExtra("errorReason"))
    }

    @Test
    fun facebookLoginReturnsTheTokenAndPermissionsCancelOrError() {
        val ok = answer(FacebookLoginActivity::class.java, LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK,
            Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token")
                .putExtra(LoginManager.EXTRA_GRANTED_PERMISSIONS, "email public_profile"))
        assertEquals(Activity.RESULT_OK, shadowOf(ok).resultCode)
        assertEquals("fb-token", shadowOf(ok).resultIntent.getStringExtra("accessToken"))
        assertEquals("email public_profile", shadowOf(ok).resultIntent.getStringExtra("grantedPermissions"))

        val cancelled = answer(FacebookLoginActivity::class.java, LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
        // A cancel still sets a result intent, only without accessToken.
        assertNull(shadowOf(cancelled).resultIntent.getStringExtra("accessToken"))

        val failed = answer(FacebookLoginActivity::class.java, LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_FIRST_USER,
            Intent().putExtra(LoginManager.EXTRA_ERROR_MESSAGE, "denied"))
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(failed).resultCode)
        assertEquals("denied", shadowOf(failed).resultIntent.getStringExtra("errorReason"))
    }
}
