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

class VerifyMailDeepLinkActivity : AppCompatActivity() {

    private fun handleDeepLink(data: Uri) {
        // This scope is not tied to the activity, so the coroutine keeps running after finish()
        // below and the deep link is still handled.
        val coroutineScope = CoroutineScope(Dispatchers.Main)
        coroutineScope.launch {
            val result = withContext(Dispatchers.IO) {
                // The network call runs on the IO dispatcher; only the log line runs back on Main.
                return@withContext PipOidc.onReceivedVerifyEmailDeepLink(URL(data.toString()))
            }
            // Only the result type is logged; the result itself may carry the id token.
            Log.d("PIPOIDC", "Received deeplink result ${result.javaClass.simpleName}")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Retrieve and process any data in the URI
        val data: Uri? = intent.data
        if (data != null) {
            handleDeepLink(data)
        }
        // Runs right away, with or without data, so this activity never shows any UI.
        finish()
    }
}
