/*
 * Screen with no UI that receives the password-reset deep link. It hands the link's URI to PipOidc
 * on an IO thread and logs only the kind of result. It closes itself straight away.
 */
package net.pellatix.pipoidcsdk.deeplink

import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.pellatix.pipoidcsdk.PipOidc

class ContinuePasswordResetDeepLinkActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent.data?.let { uri ->
            handleDeepLink(uri)
        }

        // This runs right after the launch, so the activity finishes before the result arrives.
        // The coroutine lives in its own scope rather than the activity's.
        finish()
    }

    private fun handleDeepLink(data: Uri) {
        CoroutineScope(Dispatchers.Main).launch {
            // The SDK call runs off the main thread, and the log line then resumes on Main.
            val response = withContext(Dispatchers.IO) {
                PipOidc.onReceivedContinuePasswordResetDeepLink(URL(data.toString()))
            }
            
            // Only the result type is logged; the result itself may carry the id token.
            Log.d("PIPOIDC", "Received deeplink result ${response.javaClass.simpleName}")
        }
    }
}
