/*
 * An Expo native module that sets up ad serving once per process and passes the resulting settings
 * to ad views. initializeAsync stores property and mode in companion state and configures the
 * Google Mobile Ads and Prebid SDKs for non-preview modes. It then runs three steps at the same
 * time: fetching a JSON Config from configServerUrl, starting Mobile Ads and starting Prebid. Only
 * when all three succeed does it store config and set isInitialized. The MaxetiseView definition
 * copies this shared state into each view after its props change and asks the view to load an ad,
 * so views rely on setup having finished first.
 */
package expo.modules.maxetise

import android.annotation.SuppressLint
import android.provider.Settings
import android.util.Log
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.gson.Gson
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.prebid.mobile.Host
import org.prebid.mobile.PrebidMobile
import org.prebid.mobile.TargetingParams
import org.prebid.mobile.api.data.InitializationStatus

class MaxetiseModule : Module() {
    /**
     * A named ad slot and its allowed sizes; the view sort below compares each IntArray by its
     * first element, then by its last.
     */
    data class Placement(
        val name: String,
        val sizes: List<IntArray>
    )

    /**
     * The shape of the per-property JSON; Gson matches these field names to JSON keys exactly, so
     * renaming a field stops that key from being read.
     */
    data class Config(
        val name: String,
        val ad_unit_path: String,
        val domain: String,
        val analytics_domain: String,
        val placements: List<Placement>,
        val style: String,
        val android_publisher_name: String,
        val android_store_url: String,
        val android_package_name: String
    )

    /**
     * Process-wide state shared by every module instance and every view; initializeAsync writes it
     * and OnViewDidUpdateProps reads it.
     */
    companion object {
        var isInitialized = false
        var property: String = ""
        var mode: Mode = Mode.PREVIEW
        var config: Config? = null
        var configServerUrl = "https://adserver.example"
    }

    /**
     * Needed because TEST mode reads Settings.Secure.ANDROID_ID.
     */
    @SuppressLint("HardwareIds")
    override fun definition() = ModuleDefinition {
        Name("Maxetise")

        // JavaScript can write this flag: setting true makes initializeAsync resolve at once
        // without any setup, and setting false lets setup run again.
        Property("isInitialized")
            .get {
                isInitialized
            }
            .set { value: Boolean ->
                isInitialized = value
            }

        Property("property")
            .get {
                property
            }

        Property("mode")
            .get {
                mode
            }

        // Resolves at once after a successful setup; otherwise property and mode are stored before
        // any step runs, so the getters return the new values even if setup later fails.
        AsyncFunction("initializeAsync") { property: String, mode: Mode, promise: Promise ->
            if (isInitialized) {
                promise.resolve()
            } else {
                MaxetiseModule.property = property
                MaxetiseModule.mode = mode

                // PREVIEW skips all SDK configuration here and in both SDK start steps below, but
                // the config is still fetched.
                if (mode != Mode.PREVIEW) {
                    if (mode == Mode.TEST) {
                        // The test device id is the upper-case MD5 hex of the Android ID
                        val deviceID = Settings.Secure.getString(appContext.reactContext!!.contentResolver, Settings.Secure.ANDROID_ID)
                        val md = MessageDigest.getInstance("MD5")
                        md.update(deviceID.toByteArray(), 0, deviceID.length)
                        // BigInteger(1, digest) is non-negative, and %032X pads to 32 hex digits,
                        // so a digest beginning with byte 0x0A gives "0A…" rather than dropping
                        // the leading zero.
                        val encoded = String.format("%032X", BigInteger(1, md.digest()))

                        val configuration = RequestConfiguration.Builder()
                            .setTestDeviceIds(listOf(encoded))
                            .build()

                        MobileAds.setRequestConfiguration(configuration)

                        // TEST mode uses a fixed account id and turns on Prebid server debugging
                        // instead of using the property.
                        PrebidMobile.setPrebidServerAccountId("test.com")
                        PrebidMobile.setPrebidServerHost(Host.createCustomHost("https://pbs.adserver.example/openrtb2/auction"))
                        PrebidMobile.setCustomStatusEndpoint("https://pbs.adserver.example/status")
                        PrebidMobile.setPbsDebug(true)
                    } else {
                        // Outside TEST mode the property string is the Prebid account id.
                        PrebidMobile.setPrebidServerAccountId(property)
                        PrebidMobile.setPrebidServerHost(Host.createCustomHost("https://pbs.adserver.example/openrtb2/auction"))
                        PrebidMobile.setCustomStatusEndpoint("https://pbs.adserver.example/status")

                        TargetingParams.setOmidPartnerName("Google")
                        TargetingParams.setOmidPartnerVersion("1.0")
                    }
                }

                // The work runs in GlobalScope, so it keeps going after this function returns; the
                // promise is settled from inside the coroutine.
                GlobalScope.launch {
                    // The three async blocks start together, so the total wait is about that of
                    // the slowest step rather than their sum.
                    val fetchConfigDeferred = async {
                        withContext(Dispatchers.IO) {
                            try {
                                val url = "$configServerUrl/$property.json"

                                // One-second connect and read timeouts; a slower server leads to
                                // null here and to a rejected promise.
                                val client = OkHttpClient.Builder()
                                    .connectTimeout(1, TimeUnit.SECONDS)
                                    .readTimeout(1, TimeUnit.SECONDS)
                                    .build()

                                val request = Request.Builder()
                                    .url(url)
                                    .build()

                                val response = client.newCall(request).execute()
                                // Any failure here, including a null body or bad JSON, is caught
                                // below and becomes null, which rejects the promise.
                                val json = response.body?.string() ?: throw IOException("No response body")
                                Gson().fromJson(json, Config::class.java)
                            } catch (e: Exception) {
                                println("Error fetching or decoding data: ${e.message}")
                                null
                            }
                        }
                    }

                    // Bridges the Mobile Ads callback to a Boolean on the main thread; PREVIEW
                    // returns true without starting the SDK.
                    val initializeAdsDeferred = async {
                        withContext(Dispatchers.Main) {
                            suspendCancellableCoroutine { continuation ->
                                if (mode == Mode.PREVIEW) {
                                    continuation.resume(true)
                                    return@suspendCancellableCoroutine
                                }

                                // The completion status is ignored, so this step resolves true
                                // whenever the callback fires.
                                MobileAds.initialize(appContext.reactContext!!) { initializationStatus ->
                                    Log.d("MobileAds", "Initialization complete.")
                                    continuation.resume(true)
                                }
                            }
                        }
                    }

                    val initializePrebidDeferred = async {
                        withContext(Dispatchers.Main) {
                            suspendCancellableCoroutine { continuation ->
                                if (mode == Mode.PREVIEW) {
                                    continuation.resume(true)
                                    return@suspendCancellableCoroutine
                                }

                                // An SDK that is already started counts as success, so a retry
                                // after an earlier failure does not start Prebid again.
                                if (PrebidMobile.isSdkInitialized()) {
                                    continuation.resume(true)
                                    return@suspendCancellableCoroutine
                                }

                                // When there is no current activity Prebid is not initialised,
                                // which counts as a failure.
                                appContext.currentActivity?.runOnUiThread {
                                    // The callback's status decides the result: only SUCCEEDED
                                    // gives true, any other status gives false and leads to
                                    // rejection.
                                    PrebidMobile.initializeSdk(appContext.reactContext!!) { status ->
                                        if (status == InitializationStatus.SUCCEEDED) {
                                            println("Prebid initialized successfully!")
                                            continuation.resume(true)
                                        } else {
                                            println("SDK initialization error: $status\n${status.description}")
                                            continuation.resume(false)
                                        }
                                    }
                                } ?: continuation.resume(false)
                            }
                        }
                    }

                    // The results are awaited one after another, but the work was already running
                    // at the same time.
                    val fetchedConfig = fetchConfigDeferred.await()
                    val initializeAdsFinished = initializeAdsDeferred.await()
                    val initializePrebidFinished = initializePrebidDeferred.await()

                    // If any of the three steps fails, the promise is rejected and isInitialized
                    // stays false, so a later call runs the whole setup again.
                    if (fetchedConfig == null || !initializeAdsFinished || !initializePrebidFinished) {
                        promise.reject("ERR_INITIALIZATION", "Config fetch or ad SDK initialisation failed", null)
                        return@launch
                    }

                    // config is stored before isInitialized becomes true, so any code that sees
                    // the flag also sees the config.
                    config = fetchedConfig
                    isInitialized = true

                    // The targeting values come from the fetched config and are applied in every
                    // mode, PREVIEW included.
                    TargetingParams.setDomain(fetchedConfig.domain)
                    TargetingParams.setPublisherName(fetchedConfig.android_publisher_name)
                    TargetingParams.setStoreUrl(fetchedConfig.android_store_url)

                    promise.resolve()
                }
            }
        }

        View(MaxetiseView::class) {
            Events("onPlacementLoaded")

            // The placement name is looked up in config.placements when props update.
            Prop("placement") { view: MaxetiseView, placement: String ->
                view.placement = placement
            }

            // The JavaScript array arrives as an ArrayList and is stored on the view as an Array.
            Prop("keywords") { view: MaxetiseView, keywords: ArrayList<String> ->
                view.keywords = keywords.toTypedArray()
            }

            // Runs after each props update. A view updated before setup finishes sees a null
            // config and returns without loading, and it tries again only on its next props
            // update.
            OnViewDidUpdateProps { view: MaxetiseView ->
                view.ad_unit_path = config?.ad_unit_path
                view.property = property
                view.mode = mode
                view.style = config?.style
                // Sizes are sorted widest first, then tallest first, e.g.
                // [[300,250],[320,50],[320,100]] becomes [[320,100],[320,50],[300,250]]. If config
                // is not loaded yet or no placement has the view's name, the view does not load.
                view.adSizes = config?.placements?.firstOrNull { it.name == view.placement }?.sizes?.sortedWith(
                    compareByDescending<IntArray> { it.first() }.thenByDescending { it.last() }
                ) ?: return@OnViewDidUpdateProps

                // Called on every props update that finds sizes, so changing any prop reloads the
                // ad.
                view.loadAd()
            }

            OnViewDestroys { view: MaxetiseView ->

            }
        }
    }
}
