/*
 * Lets page JavaScript pass a JSON string to the analytics delegate. OidcWebViewBuilder registers
 * it under the name MobileAnalytics, and parse failures are logged instead of reaching the page.
 */
package net.pellatix.pipoidcsdk.service

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

class JavaScriptAnalyticsInterface(private val mContext: Context,
                                   private val analyticsDelegate: AnalyticsDelegate?) {

    private val adapter: JsonAdapter<Any> = Moshi.Builder().build().adapter(Any::class.java)

    @JavascriptInterface
    fun sendAnalytics(analyticsData: String?) {
        if (analyticsData != null) {
            try {
                // Valid JSON that is not an array, such as an object, is forwarded as an empty
                // list.
                val data = adapter.fromJson(analyticsData) as? List<Any> ?: emptyList()
                analyticsDelegate?.onAnalyticsEvent(data)
            } catch (e: Exception) {
                Log.e("PIPOIDC_MODULE", "Exception while sending analyticsData to analyticsDelegate: " + e.message, e)
            }
        }
    }
}
