// Stand-in for Expo's modules API: the package and lifecycle listener interfaces the host calls.
package expo.modules.core.interfaces

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

interface ApplicationLifecycleListener {
    fun onCreate(application: Application)
}

interface ReactActivityLifecycleListener {
    fun onCreate(activity: Activity, savedInstanceState: Bundle?)
}

/**
 * No default bodies here; Expo's return empty lists.
 */
interface Package {
    fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener>

    fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener>
}
