package net.pellatix.pipoidcsdk

import android.content.Context
import android.net.ConnectivityManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun Context?.isOnline(): Boolean {
    // With a null receiver this cast throws instead of returning false.
    val connectivityManager = this?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork = connectivityManager.activeNetworkInfo
    return activeNetwork?.isConnected ?: false
}

internal suspend fun onErrorCallback(
    responseCode: Int,
    errorMessage: String,
    errorCallback: (String, Int) -> Unit
) {
    // The callback always runs on the main dispatcher, whatever context the caller suspends in.
    withContext(Dispatchers.Main) { errorCallback(errorMessage, responseCode) }
}

internal suspend fun onErrorCallback(
    errorCode: String,
    errorMessage: String,
    errorCallback: (String, String) -> Unit
) {
    // The callback takes the message first, then the code.
    withContext(Dispatchers.Main) { errorCallback(errorMessage, errorCode) }
}
