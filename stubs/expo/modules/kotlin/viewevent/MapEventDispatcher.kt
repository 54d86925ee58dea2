// Stand-in for Expo's modules API: a view's event, named after its property, handed to the host.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class MapEventDispatcher {
    private lateinit var view: ExpoView
    private lateinit var name: String

    operator fun getValue(thisRef: ExpoView, property: KProperty<*>) = apply {
        view = thisRef
        name = property.name
    }

    operator fun invoke(body: Map<String, Any?>) = view.appContext.onEvent(view, name, body)
}
