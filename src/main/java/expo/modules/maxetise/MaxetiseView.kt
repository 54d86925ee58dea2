/*
 * Native banner view that, on its first loadAd call, either renders an HTML placeholder describing
 * the placement or requests a real ad. In preview mode it draws the placeholder. Otherwise it
 * builds a Prebid banner unit and a Google Ad Manager view from the same sizes, fetches Prebid
 * demand for the request, and then loads the ad view. The placement, property, style and adSizes
 * properties must be set before loadAd runs. A companion object shares a per-placement counter and
 * one random correlator across all instances. Results reach JavaScript through onPlacementLoaded,
 * carrying isEmpty and, when filled, width and height.
 */
package expo.modules.maxetise

import android.content.Context
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView

import kotlin.random.Random

import org.prebid.mobile.BannerAdUnit
import org.prebid.mobile.BannerParameters
import org.prebid.mobile.Signals
import org.prebid.mobile.addendum.AdViewUtils
import org.prebid.mobile.addendum.PbFindSizeError

class MaxetiseView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  // Global state for placement indexing. Used to track loading placements in different views
  companion object {
    /**
     * Counts loadAd calls per placement name across all views, so the nth view to load a given
     * placement gets index n.
     */
    private val placementIndexing: MutableMap<String, Int> = mutableMapOf()
    /**
     * Computed once when the companion initializes, so every request made in the process sends the
     * same correlator.
     */
    private val correlator = generateRandom16DigitString()
    /**
     * Increments and returns the count for the placement, starting at 1. For example, three loads
     * of "top" return 1, 2 and 3.
     */
    fun getPlacementIndex(placement: String): Int {
      if (!placementIndexing.containsKey(placement)) {
        placementIndexing[placement] = 1
      } else {
        placementIndexing[placement] = placementIndexing.getValue(placement) + 1
      }
      return placementIndexing.getValue(placement)
    }

    fun generateRandom16DigitString(): String {
      val min: Long = 1000000000000000
      val max: Long = 9999999999999999

      // The upper bound of nextLong is exclusive, so max + 1 keeps 9999999999999999 reachable and
      // the result always has exactly 16 digits.
      return Random.nextLong(min, max + 1).toString()
    }
  }

  val onPlacementLoaded by MapEventDispatcher()

  /**
   * Set before any other work in loadAd, so each view renders or requests at most once.
   */
  private var hasLoaded = false
  private lateinit var adUnit: BannerAdUnit
  private lateinit var adView: AdManagerAdView

  var ad_unit_path: String? = null
  var placement: String? = null
  var property: String? = null
  var style: String? = null
  var mode: Mode = Mode.PREVIEW
  var keywords: Array<String> = arrayOf()
  /**
   * Each entry is read as [width, height] through first() and last(). The first entry is the
   * primary size, so the list must not be empty when loadAd runs.
   */
  var adSizes: List<IntArray> = listOf()

  fun loadAd() {
    if (hasLoaded) {
      return
    }

    hasLoaded = true

    // Runs before the mode check, so preview loads also consume an index. If placement is unset,
    // the !! throws.
    val placementIndex = getPlacementIndex(placement!!)

    // Preview mode shows a placeholder describing the placement instead of a real ad
    if (mode == Mode.PREVIEW) {
      // For example, [[300,250],[320,50]] becomes "300x250, 320x50".
      val adSizesString = adSizes.joinToString(", ") { "${it[0]}x${it[1]}" }
      val webview = WebView(context)

      webview.layoutParams =
              LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
      webview.settings.javaScriptEnabled = true

      addView(webview)

      // style must be non-null. Its surrounding double quotes are trimmed and the rest is spliced
      // into the body CSS rule.
      val htmlContents =
              """
<!doctype html>
<html>
  <head>
    <meta
      name="viewport"
      content="width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no"
    />
    <style>
      body {
        margin: 0;
        color: white;
        display: flex;
        align-items: center;
        justify-content: center;
        flex-direction: column;
        height: 100vh;
        ${style!!.trim('"')}
      }
      p {
        padding: 15px;
      }
    </style>
  </head>
  <body>
    <p>placement: ${property}/${placement}<br />index: $placementIndex<br />sizes: $adSizesString</p>
  </body>
</html>
                """
                      .toByteArray()

      // The "base64" encoding argument tells WebView the data is base64. NO_PADDING drops the
      // trailing '=' characters.
      webview.loadData(Base64.encodeToString(htmlContents, Base64.NO_PADDING), "text/html", "base64")

      // Preview reports the first size right away, without waiting for the page to render.
      onPlacementLoaded(
              mapOf(
                      "isEmpty" to false,
                      "width" to adSizes.first().first(),
                      "height" to adSizes.first().last()
              )
      )

      return
    }

    // Test mode swaps in fixed demo identifiers for both Prebid and Ad Manager. Otherwise the
    // Prebid ID is "property-placement".
    val id =
      if (mode == Mode.TEST) "prebid-demo-banner-300-250" else "${property}-${placement}"

    // The primary size goes into the constructor, and the loop below adds each remaining size. For
    // [[300,250],[320,50]], only 320x50 is added.
    adUnit = BannerAdUnit(id, adSizes.first().first(), adSizes.first().last())

    if (adSizes.size > 1) {
      for (index in 1..adSizes.lastIndex) {
        adUnit.addAdditionalSize(adSizes[index].first(), adSizes[index].last())
      }
    }

    // Enable the MRAID 3 and OMID 1 APIs
    val parameters = BannerParameters()
    parameters.api = listOf(Signals.Api.MRAID_3, Signals.Api.OMID_1)

    adUnit.bannerParameters = parameters

    adView = AdManagerAdView(context)

    adView.adUnitId =
      if (mode == Mode.TEST) "/21848084755/test.com/app1"
      else "/${ad_unit_path}/${property}/${placement}"

    // Ad Manager receives every size, including the primary one, as a vararg array.
    adView.setAdSizes(*adSizes.map { AdSize(it.first(), it.last()) }.toTypedArray())

    // The listener keeps this adView so it can inspect and resize it after loading.
    adView.adListener = createGAMListener(adView)

    addView(adView)

    val builder: AdManagerAdRequest.Builder = AdManagerAdRequest.Builder()

    // The index tells repeated placements apart. The next key is property, or the text "null" if
    // property is unset, with the keywords joined by commas.
    builder.addCustomTargeting("index", placementIndex.toString())
    builder.addCustomTargeting(property.toString(), keywords.joinToString(","))

    val extras = Bundle()

    // Passed through the AdMob adapter extras, so every view sends the same shared correlator.
    extras.putString("correlator", correlator)

    builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)

    val request: AdManagerAdRequest = builder.build()

    // The callback ignores the fetch result, so the Ad Manager load proceeds whether or not Prebid
    // returned demand.
    adUnit.fetchDemand(request) { _ -> adView.loadAd(request) }
  }

  private fun createGAMListener(adView: AdManagerAdView): AdListener {
    return object : AdListener() {
      override fun onAdLoaded() {
        super.onAdLoaded()

        // Disable the scroll bars of the web views inside the ad
        val webViewList = mutableListOf<WebView>()
        // Scroll bars are disabled on every WebView found under the ad view.
        recursivelyFindWebViewList(adView, webViewList)
        if (webViewList.size > 0) {
          for (webView in webViewList) {
            webView.isVerticalScrollBarEnabled = false
            webView.isHorizontalScrollBarEnabled = false
          }
        }

        // On success the view is resized to the creative's size and that size is reported. On
        // failure the ad view's current adSize is reported instead.
        AdViewUtils.findPrebidCreativeSize(
                adView,
                object : AdViewUtils.PbFindSizeListener {
                  override fun success(width: Int, height: Int) {
                    adView.setAdSizes(AdSize(width, height))
                    onPlacementLoaded(mapOf("isEmpty" to false, "width" to width, "height" to height))
                  }
                  override fun failure(error: PbFindSizeError) {
                    onPlacementLoaded(
                            mapOf(
                                    "isEmpty" to false,
                                    "width" to adView.adSize!!.width,
                                    "height" to adView.adSize!!.height,
                            )
                    )
                  }
                }
        )
      }

      private fun recursivelyFindWebViewList(view: View?, webViewList: MutableList<WebView>) {
        // Only ViewGroups are searched. WebView is itself a ViewGroup, so it is collected and its
        // children are not scanned.
        if (view is ViewGroup) {
          if (view is WebView) {
            webViewList.add(view)
          } else {
            for (index in 0 until view.childCount) {
              val child: View = view.getChildAt(index)
              recursivelyFindWebViewList(child, webViewList)
            }
          }
        }
      }

      /**
       * A failed load reports isEmpty true with no dimensions.
       */
      override fun onAdFailedToLoad(error: LoadAdError) {
        super.onAdFailedToLoad(error)
        onPlacementLoaded(mapOf("isEmpty" to true))
      }
    }
  }
}
