package net.pellatix.pipoidcsdk.service

/**
 * Implemented by the host app to receive the analytics events that happen during the login.
 */
interface AnalyticsDelegate {
    fun onAnalyticsEvent(events: List<Any>)
}
