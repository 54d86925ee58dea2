// Stand-in for Expo's modules API, the host's side of an Expo module (not served here, and it needs
// React Native's native runtime). It keeps what a module declares so the host's part can drive it.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View

class AppContext(val reactContext: Context?, val currentActivity: Activity?) {
    /** Where the views' events go: the view, the event's name and its map. */
    var onEvent: (View, String, Map<String, Any?>) -> Unit = { _, _, _ -> }
}

/** The JavaScript promise of an async function; the host reads back whether it settled. */
class Promise {
    @Volatile
    var isResolved = false
        private set

    @Volatile
    var rejection: String? = null
        private set

    fun resolve() {
        isResolved = true
    }

    fun reject(code: String, message: String?, cause: Throwable?) {
        rejection = "$code: $message"
    }
}
