/*
 * Exercises the Expo module through ExpoHost against configs that serveConfigs reads from
 * stubs/adserver. It covers initialisation in preview, test and production modes, what each
 * placement view then shows, the events it sends, and how the promise fails. The ad libraries here
 * keep what they are handed, so the tests read the module's settings back from them. start and
 * stop bracket every test with a fresh server and host.
 */
package expo.modules.maxetise

import android.webkit.WebView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdView
import expo.modules.kotlin.Promise
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.BannerAdUnit
import org.prebid.mobile.PrebidMobile
import org.prebid.mobile.Signals
import org.prebid.mobile.TargetingParams
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MaxetiseModuleTest {
  private lateinit var server: MockWebServer
  private lateinit var host: ExpoHost

  @Before
  fun start() {
    server = serveConfigs()
    host = ExpoHost()
    // Without this reset, initializeAsync resolves at once while the flag is still true from an
    // earlier test, as secondCallResolvesAtOnceUntilTheFlagIsReset shows, and the test would skip
    // real initialisation.
    host.definition.properties["isInitialized"]!!.setter!!(false)
  }

  @After
  fun stop() = server.shutdown()

  private fun page(view: MaxetiseView) = placeholderPage(view.getChildAt(0) as WebView)

  /**
   * Reads the private adUnit field by reflection, so renaming it breaks these tests.
   */
  private fun banner(view: MaxetiseView) =
    MaxetiseView::class.java.getDeclaredField("adUnit").apply { isAccessible = true }.get(view) as BannerAdUnit

  @Test
  fun previewShowsThePlaceholderWithSizesWidestThenTallest() {
    assertTrue(host.initialize("demo", "preview").isResolved)
    assertEquals(listOf(true, "demo", Mode.PREVIEW), listOf("isInitialized", "property", "mode").map(host::property))
    // Omid entries are left out, so only the config's own targeting is pinned.
    assertEquals(mapOf("Domain" to "demo.example", "PublisherName" to "Demo Publisher", "StoreUrl" to "https://store.example/apps/com.example.demo"),
      TargetingParams.kept.filterKeys { !it.startsWith("Omid") })

    val html = page(host.placeView("top", listOf()))
    // Widest then tallest: 320 beats 300, and among the 320-wide sizes 100 comes before 50.
    assertTrue(html.contains(Regex("placement: demo/top<br />index: \\d+<br />sizes: 320x100, 320x50, 300x250")))
    assertTrue(html.contains("\n        background: #1f4e79; font-family: sans-serif;\n"))
    // One event, carrying the first size, 320x100.
    assertEquals(mapOf("isEmpty" to false, "width" to 320, "height" to 100), host.events.single().third)
  }

  @Test
  fun placementIndexIsSharedAcrossViewsAndAViewLoadsOnce() {
    host.initialize("demo", "preview")
    val first = host.placeView("bottom", listOf())
    val second = host.placeView("bottom", listOf())
    // A second update of a loaded view must not load again, so events stay at two.
    host.definition.view!!.onUpdate(first)

    val indexes = listOf(first, second).map { Regex("index: (\\d+)").find(page(it))!!.groupValues[1].toInt() }
    // The index comes from one counter shared across views, so consecutive views get consecutive
    // values.
    assertEquals(indexes[0] + 1, indexes[1])
    assertEquals(2, host.events.size)
  }

  @Test
  fun testModeUsesTheTestDeviceAndAccounts() {
    assertTrue(host.initialize("demo", "test").isResolved)
    // MD5 of the ANDROID_ID starts with a zero byte, which the hex keeps.
    assertEquals(listOf("00A85D5F778C949FE83CF08922ED780A"), MobileAds.configuration!!.testDeviceIds)
    assertEquals("test.com", PrebidMobile.accountId)
    assertEquals("https://pbs.adserver.example/openrtb2/auction", PrebidMobile.host!!.url)
    assertEquals("https://pbs.adserver.example/status", PrebidMobile.statusEndpoint)
    assertTrue(PrebidMobile.debug)

    val view = host.placeView("top", listOf("news"))
    val adView = view.getChildAt(0) as AdManagerAdView
    assertEquals("/21848084755/test.com/app1", adView.adUnitId)
    assertEquals("prebid-demo-banner-300-250", banner(view).configId)
    val creative = adView.getChildAt(0) as WebView
    // The module turns off scroll bars on the creative web view that loadAd adds.
    assertFalse(creative.isVerticalScrollBarEnabled || creative.isHorizontalScrollBarEnabled)
    assertEquals(mapOf("isEmpty" to false, "width" to 320, "height" to 100), host.events.single().third)
  }

  @Test
  fun productionRequestsThePropertysPlacementWithItsTargeting() {
    assertTrue(host.initialize("demo", "production").isResolved)
    assertEquals("demo", PrebidMobile.accountId)
    assertEquals("Google", TargetingParams.kept["OmidPartnerName"])
    assertEquals("1.0", TargetingParams.kept["OmidPartnerVersion"])

    val view = host.placeView("top", listOf("news", "sport"))
    val adView = view.getChildAt(0) as AdManagerAdView
    assertEquals("/21800000000/demo/top", adView.adUnitId)
    assertEquals(listOf("320x100", "320x50", "300x250"), adView.sizes.map { "${it.width}x${it.height}" })
    val targeting = adView.request!!.customTargeting
    // Keywords go under the property's name, joined by commas.
    assertEquals("news,sport", targeting["demo"])
    assertTrue(targeting["index"]!!.toInt() > 0)
    // The correlator is 16 digits with no leading zero, passed in the AdMobAdapter extras.
    assertTrue(Regex("[1-9]\\d{15}").matches(adView.request!!.networkExtras[AdMobAdapter::class.java]!!.getString("correlator")!!))

    val banner = banner(view)
    assertEquals("demo-top", banner.configId)
    assertEquals(listOf(320 to 100, 320 to 50, 300 to 250), banner.sizes)
    assertEquals(listOf(Signals.Api.MRAID_3, Signals.Api.OMID_1), banner.bannerParameters!!.api)
  }

  @Test
  fun failedLoadReportsAnEmptyPlacement() {
    host.initialize("demo", "production")
    val adView = host.placeView("bottom", listOf()).getChildAt(0) as AdManagerAdView
    // This view's loadAd only ever reports success, so failure is driven through the listener the
    // module installed.
    adView.adListener!!.onAdFailedToLoad(LoadAdError(3, "No fill"))
    // An empty placement reports isEmpty alone, with no size.
    assertEquals(mapOf("isEmpty" to true), host.events.last().third)
  }

  @Test
  fun secondCallResolvesAtOnceUntilTheFlagIsReset() {
    host.initialize("demo", "preview")
    val promise = Promise()
    // Called directly without idling the looper: it settles synchronously, and the new arguments
    // change nothing.
    host.definition.asyncFunctions["initializeAsync"]!!(listOf("other", "production"), promise)
    assertTrue(promise.isResolved)
    assertEquals("demo", host.property("property"))

    host.definition.properties["isInitialized"]!!.setter!!(false)
    assertTrue(host.initialize("demo", "production").isResolved)
    assertEquals(Mode.PRODUCTION, host.property("mode"))
  }

  @Test
  fun failedInitialisationRejectsThePromise() {
    // No config file exists for unknown, so the server answers 404; the promise is rejected and
    // the flag stays false.
    assertNotNull(host.initialize("unknown", "preview", seconds = 2).rejection)
    assertEquals(false, host.property("isInitialized"))

    // With no current activity, Prebid can't be initialised.
    PrebidMobile::class.java.getDeclaredField("initialized").apply { isAccessible = true }.set(PrebidMobile, false)
    // shown = false gives the AppContext no current activity.
    assertNotNull(ExpoHost(shown = false).initialize("demo", "production", seconds = 2).rejection)
  }

  @Test
  fun viewWithNoConfigOrAnUnknownPlacementWaits() {
    // Clearing the config means a view placed before initialisation has nothing to show yet.
    MaxetiseModule.config = null
    val early = host.placeView("top", listOf())
    host.initialize("demo", "preview")
    // A placement missing from the config gets no child.
    assertEquals(0, host.placeView("side", listOf()).childCount)
    host.definition.view!!.onUpdate(early)
    // Updating the early view again after initialisation loads its placeholder.
    assertTrue(page(early).contains("placement: demo/top"))
  }

  @Test
  fun packageHandsOneListenerOfEachKind() {
    val expoPackage = MaxetisePackage()
    assertTrue(expoPackage.createApplicationLifecycleListeners(host.activity).single() is MaxetiseApplicationLifecycleListeners)
    assertTrue(expoPackage.createReactActivityLifecycleListeners(host.activity).single() is MaxetiseReactActivityLifecycleListener)
  }
}
