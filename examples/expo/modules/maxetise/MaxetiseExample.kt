package expo.modules.maxetise

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.webkit.WebView
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.gson.Gson
import com.google.gson.JsonObject
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start of the Expo module: does the host app's part under Robolectric, with the config server
 * replaced by stubs/adserver on loopback. It is no test; run it with
 * mvn test -Dtest=MaxetiseExample -Dproperty=demo -Dmode=test -Dplacements=top,bottom -Dkeywords=news,sport
 */
@RunWith(RobolectricTestRunner::class)
class MaxetiseExample {
  @Test
  fun run() {
    val server = serveConfigs()
    val host = ExpoHost()
    // The mode defaults to preview here, whatever the run command passes.
    val promise = host.initialize(System.getProperty("property", "demo"), System.getProperty("mode", "preview"))
    // Within the five seconds the promise may neither resolve nor reject; that case prints
    // "promise unsettled".
    println("initializeAsync: " + if (promise.isResolved) "resolved" else promise.rejection?.let { "rejected $it" } ?: "promise unsettled")
    for (name in listOf("isInitialized", "property", "mode")) {
      println("$name: ${host.property(name)}")
    }
    if (promise.isResolved) {
      // An empty property splits to one empty string, which the filter drops.
      val keywords = System.getProperty("keywords", "").split(",").filter { it.isNotEmpty() }
      for (placement in System.getProperty("placements", "top,bottom").split(",")) {
        val view = host.placeView(placement, keywords)
        // A shown view's first child is a web view in preview and an ad view otherwise. An unknown
        // placement has no child, so nothing is printed.
        val shown = view.getChildAt(0)
        if (shown is WebView) {
          val html = placeholderPage(shown)
          println("$placement shows the page: ${Regex("<p>(.*)</p>").find(html)!!.groupValues[1]}")
          println("  with the style: ${Regex("100vh;\\s*(.*)").find(html)!!.groupValues[1]}")
        } else if (shown is AdManagerAdView) {
          println("$placement shows the ad view ${shown.adUnitId}, sizes ${shown.sizes.joinToString { "${it.width}x${it.height}" }}")
        }
      }
    }
    server.shutdown()
  }
}

/** The page a preview view loaded, decoded from its Base64. */
fun placeholderPage(webView: WebView) = String(Base64.decode(shadowOf(webView).lastLoadData.data, Base64.DEFAULT))

/** Serves stubs/adserver on loopback as the config server, and points the module at it. */
fun serveConfigs() = MockWebServer().apply {
  dispatcher = object : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse {
      // The request path, query included, picks a file under stubs/adserver, relative to the
      // working directory. Anything else gets 404.
      val file = File("stubs/adserver" + request.path)
      return if (file.isFile) MockResponse().setBody(file.readText()) else MockResponse().setResponseCode(404)
    }
  }
  MaxetiseModule.configServerUrl = url("").toString().trimEnd('/')
}

/** The host app's part: an activity and its device (shown, or else not the current one), the module that Expo's autolinking names, and the package's listeners. */
class ExpoHost(androidId: String = "9774d56d682e014f", shown: Boolean = true) {
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  /**
   * With shown false, the current activity is null.
   */
  val appContext = AppContext(activity, activity.takeIf { shown })
  val events = mutableListOf<Triple<View, String, Map<String, Any?>>>()
  /**
   * appContext is set before definition() runs, since reading a lateinit property before it is set
   * throws.
   */
  val definition = (Class.forName(autolinkedModule()).getDeclaredConstructor().newInstance() as Module)
    .also { it.appContext = appContext }
    .definition()

  init {
    // Set before the listeners and initialisation run; test mode derives its test device ID from
    // this value.
    Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, androidId)
    appContext.onEvent = { view, name, body ->
      events += Triple(view, name, body)
      println("${(view as MaxetiseView).placement}: $name $body")
    }
    val expoPackage = MaxetisePackage()
    // The listeners start as the app and the activity would, before any module call.
    expoPackage.createApplicationLifecycleListeners(activity.application).forEach { it.onCreate(activity.application) }
    expoPackage.createReactActivityLifecycleListeners(activity).forEach { it.onCreate(activity, null) }
  }

  /**
   * Only the first module of the android list is taken.
   */
  private fun autolinkedModule() = Gson().fromJson(File("expo-module.config.json").readText(), JsonObject::class.java)
    .getAsJsonObject("android").getAsJsonArray("modules")[0].asString

  /** Calls initializeAsync as JavaScript does, idling the main looper until the promise settles or the time is up. */
  fun initialize(property: String, mode: String, seconds: Int = 5): Promise {
    val promise = Promise()
    // The arguments go in order, property then mode; the mode string is converted to its
    // Enumerable.
    definition.asyncFunctions["initializeAsync"]!!(listOf(property, mode), promise)
    val end = System.currentTimeMillis() + seconds * 1000
    // The loop stops on resolve, on reject or at the deadline. Idling runs posted main-thread
    // work, and sleeping lets background work go on.
    while (!promise.isResolved && promise.rejection == null && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    return promise
  }

  fun property(name: String) = definition.properties[name]!!.getter()

  /** Creates a view, sets its props and runs the update, as a rendered placement does. */
  fun placeView(placement: String, keywords: List<String>): MaxetiseView {
    val viewDefinition = definition.view!!
    val view = viewDefinition.create(activity, appContext) as MaxetiseView
    // Props are set before the update runs, as for a rendered view.
    viewDefinition.props["placement"]!!(view, placement)
    viewDefinition.props["keywords"]!!(view, ArrayList(keywords))
    viewDefinition.onUpdate(view)
    shadowOf(Looper.getMainLooper()).idle()
    return view
  }
}
