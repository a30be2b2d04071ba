/*
 * Offers an online check on a Context that may be null, plus two suspending helpers that call an
 * error callback on the main dispatcher. The helpers take either an Int or a String code, and the
 * caller stays suspended until the callback returns.
 */
package net.pellatix.pipoidcsdk

import android.content.Context
import android.net.ConnectivityManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun Context?.isOnline(): Boolean {
    // With a null receiver there is no connectivity manager, and the answer is false.
    val connectivityManager = this?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    val activeNetwork = connectivityManager?.activeNetworkInfo
    // When there is no active network, the result is also false.
    return activeNetwork?.isConnected ?: false
}

internal suspend fun ((String, Int) -> Unit).onErrorCallback(
    errorMessage: String,
    responseCode: Int
) {
    withContext(Dispatchers.Main) { this@onErrorCallback(errorMessage, responseCode) }
}

internal suspend fun ((String, String) -> Unit).onErrorCallback(
    errorMessage: String,
    errorCode: String
) {
    withContext(Dispatchers.Main) { this@onErrorCallback(errorMessage, errorCode) }
}
