// Stand-in for Google Mobile Ads (an ad service; not served here), with the members the module
// calls. It keeps what it is handed so a run can read it back.
package com.google.android.gms.ads

import android.content.Context

class AdSize(val width: Int, val height: Int)

class LoadAdError(val code: Int, val message: String)

open class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class RequestConfiguration(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds = listOf<String>()

        fun setTestDeviceIds(ids: List<String>) = apply { testDeviceIds = ids }

        fun build() = RequestConfiguration(testDeviceIds)
    }
}

object MobileAds {
    /**
     * Null until set here, unlike Google Mobile Ads, which returns a default configuration.
     */
    var configuration: RequestConfiguration? = null
        private set

    fun setRequestConfiguration(configuration: RequestConfiguration) {
        this.configuration = configuration
    }

    /** With no ad adapters to start, initialisation completes at once. */
    fun initialize(context: Context, listener: (adapterStatusMap: Map<String, String>) -> Unit) = listener(emptyMap())
}
