/*
 * React activity lifecycle listener whose onCreate hook receives the activity and saved state but
 * does no work.
 */
package expo.modules.maxetise

import android.app.Activity
import android.os.Bundle

import expo.modules.core.interfaces.ReactActivityLifecycleListener

class MaxetiseReactActivityLifecycleListener : ReactActivityLifecycleListener {

  override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}
}
