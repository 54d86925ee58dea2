// Stand-in for the Prebid Mobile SDK (an ad service; not served here). With no bids there is no
// Prebid creative in an ad view, so its size is never found.
package org.prebid.mobile.addendum

import android.view.View

class PbFindSizeError(val description: String)

object AdViewUtils {
    interface PbFindSizeListener {
        fun success(width: Int, height: Int)

        fun failure(error: PbFindSizeError)
    }

    fun findPrebidCreativeSize(adView: View, listener: PbFindSizeListener) = listener.failure(PbFindSizeError("No Prebid creative in the ad view"))
}
