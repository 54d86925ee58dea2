/*
 * Registers this module's lifecycle hooks with Expo. Each factory returns a single-element list
 * holding a fresh listener, one for React activity events and one for application events.
 */
package expo.modules.maxetise

import android.content.Context

import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package
import expo.modules.core.interfaces.ReactActivityLifecycleListener

class MaxetisePackage : Package {
  override fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener> {
    return listOf(
      MaxetiseReactActivityLifecycleListener()
    )
  }

   override fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> {
    return listOf(
      MaxetiseApplicationLifecycleListeners()
    )
  }
}
