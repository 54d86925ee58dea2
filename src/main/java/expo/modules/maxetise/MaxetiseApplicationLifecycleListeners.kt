/*
 * Application lifecycle listener whose onCreate hook accepts the Application and performs no work.
 */
package expo.modules.maxetise

import android.app.Application

import expo.modules.core.interfaces.ApplicationLifecycleListener

class MaxetiseApplicationLifecycleListeners : ApplicationLifecycleListener {

  override fun onCreate(application: Application) {}
}
