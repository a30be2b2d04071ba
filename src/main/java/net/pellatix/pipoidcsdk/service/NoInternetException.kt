/*
 * Reports a WebView load error that happened while the device was offline.
 */
package net.pellatix.pipoidcsdk.service

class NoInternetException(message: String) : Exception(message)
