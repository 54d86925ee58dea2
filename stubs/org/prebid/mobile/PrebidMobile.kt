// Stand-in for the Prebid Mobile SDK (an ad service; not served here), with the members the module
// calls. It keeps what it is handed so a run can read it back; with no Prebid Server there are no bids.
package org.prebid.mobile

import android.content.Context
import org.prebid.mobile.api.data.InitializationStatus

class Host private constructor(val url: String) {
    companion object {
        fun createCustomHost(url: String) = Host(url)
    }
}

object PrebidMobile {
    var accountId: String? = null
        private set
    var host: Host? = null
        private set
    var statusEndpoint: String? = null
        private set
    var debug = false
        private set
    private var initialized = false

    fun setPrebidServerAccountId(accountId: String) {
        this.accountId = accountId
    }

    fun setPrebidServerHost(host: Host) {
        this.host = host
    }

    fun setCustomStatusEndpoint(url: String) {
        statusEndpoint = url
    }

    fun setPbsDebug(debug: Boolean) {
        this.debug = debug
    }

    fun isSdkInitialized() = initialized

    /**
     * Reports success at once without contacting any server, unlike the SDK, which checks the
     * server status and can report failure.
     */
    fun initializeSdk(context: Context, listener: (InitializationStatus) -> Unit) {
        initialized = true
        listener(InitializationStatus.SUCCEEDED)
    }
}

/** What the module hands over for targeting, keyed by the setter's name less "set". */
object TargetingParams {
    val kept = mutableMapOf<String, String>()

    fun setOmidPartnerName(name: String) {
        kept["OmidPartnerName"] = name
    }

    fun setOmidPartnerVersion(version: String) {
        kept["OmidPartnerVersion"] = version
    }

    fun setDomain(domain: String) {
        kept["Domain"] = domain
    }

    fun setPublisherName(name: String) {
        kept["PublisherName"] = name
    }

    fun setStoreUrl(url: String) {
        kept["StoreUrl"] = url
    }
}

object Signals {
    enum class Api { MRAID_3, OMID_1 }
}

class BannerParameters {
    var api: List<Signals.Api>? = null
}

enum class ResultCode { NO_BIDS }

class BannerAdUnit(val configId: String, width: Int, height: Int) {
    val sizes = mutableListOf(width to height)
    var bannerParameters: BannerParameters? = null

    fun addAdditionalSize(width: Int, height: Int) {
        sizes += width to height
    }

    /** No Prebid Server answers, so there are no bids and the request is left alone. */
    fun fetchDemand(request: Any, listener: (ResultCode) -> Unit) = listener(ResultCode.NO_BIDS)
}
