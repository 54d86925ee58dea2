// Stand-in for Expo's modules API: a module, and the definition it declares, which the host reads to
// call its functions, get and set its properties, and create and update its view.
package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.types.Enumerable
import kotlin.reflect.KClass

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionBuilder
}

fun ModuleDefinition(body: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(body)

/** Turns what JavaScript sends into the argument's type: an Enumerable is matched on its value. */
fun convert(value: Any?, type: Class<*>): Any? =
    if (Enumerable::class.java.isAssignableFrom(type)) type.enumConstants.first { type.getMethod("getValue").invoke(it) == value }
    else value

class ModuleDefinitionBuilder {
    var name = ""
        private set
    val properties = mutableMapOf<String, PropertyComponent>()
    val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
    var view: ViewDefinitionBuilder<View>? = null
        private set

    fun Name(name: String) {
        this.name = name
    }

    fun Property(name: String) = PropertyComponent().also { properties[name] = it }

    /**
     * Runs the body at once on the caller's thread, converting only Enumerable arguments; Expo
     * instead converts every argument to its declared type and dispatches async functions off the
     * JavaScript thread.
     */
    inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1, Promise) -> Unit) {
        asyncFunctions[name] = { args, promise ->
            body(convert(args[0], P0::class.java) as P0, convert(args[1], P1::class.java) as P1, promise)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : View> View(type: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
        view = ViewDefinitionBuilder(type).apply(body) as ViewDefinitionBuilder<View>
    }
}

class PropertyComponent {
    var getter: () -> Any? = { null }
        private set
    var setter: ((Any?) -> Unit)? = null
        private set

    fun get(body: () -> Any?) = apply { getter = body }

    @Suppress("UNCHECKED_CAST")
    fun <T> set(body: (T) -> Unit) = apply { setter = body as (Any?) -> Unit }
}

class ViewDefinitionBuilder<T : View>(private val type: KClass<T>) {
    val events = mutableListOf<String>()
    val props = mutableMapOf<String, (T, Any?) -> Unit>()
    var onUpdate: (T) -> Unit = {}
        private set
    var onDestroy: (T) -> Unit = {}
        private set

    fun Events(vararg names: String) {
        events += names
    }

    @Suppress("UNCHECKED_CAST")
    fun <P> Prop(name: String, body: (T, P) -> Unit) {
        props[name] = body as (T, Any?) -> Unit
    }

    fun OnViewDidUpdateProps(body: (T) -> Unit) {
        onUpdate = body
    }

    fun OnViewDestroys(body: (T) -> Unit) {
        onDestroy = body
    }

    fun create(context: Context, appContext: AppContext): T =
        type.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)
}
