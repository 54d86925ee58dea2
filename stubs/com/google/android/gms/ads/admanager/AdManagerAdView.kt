// Stand-in for Google Mobile Ads' Ad Manager view and request (an ad service; not served here).
// With no ad server, a load fills the request at its first size with one web view as the creative.
package com.google.android.gms.ads.admanager

import android.content.Context
import android.os.Bundle
import android.webkit.WebView
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize

class AdManagerAdRequest(val customTargeting: Map<String, String>, val networkExtras: Map<Class<*>, Bundle>) {
    class Builder {
        private val customTargeting = mutableMapOf<String, String>()
        private val networkExtras = mutableMapOf<Class<*>, Bundle>()

        fun addCustomTargeting(key: String, value: String) = apply { customTargeting[key] = value }

        fun addNetworkExtrasBundle(adapterClass: Class<*>, extras: Bundle) = apply { networkExtras[adapterClass] = extras }

        fun build() = AdManagerAdRequest(customTargeting, networkExtras)
    }
}

class AdManagerAdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var adSize: AdSize? = null
        private set
    var sizes = listOf<AdSize>()
        private set
    var request: AdManagerAdRequest? = null
        private set

    fun setAdSizes(vararg adSizes: AdSize) {
        sizes = adSizes.toList()
    }

    fun loadAd(request: AdManagerAdRequest) {
        this.request = request
        adSize = sizes.first()
        addView(WebView(context))
        // Called synchronously here; Google Mobile Ads reports a load later, on the main thread.
        adListener?.onAdLoaded()
    }
}
