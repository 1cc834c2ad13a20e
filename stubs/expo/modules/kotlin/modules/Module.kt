// Stand-in for Expo's module runtime: the module base class and the definition that gives the
// host the module's name and its functions.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
  /** Each function by name, called with its arguments; a body that throws rejects the promise, as in the host. */
  val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) = add(name) { _, promise -> body(promise) }

  fun AsyncFunction(name: String, body: (String, Promise) -> Unit) =
    add(name) { args, promise -> body(args[0] as String, promise) }

  private fun add(name: String, body: (List<Any?>, Promise) -> Unit) {
    functions[name] = { args, promise ->
      try {
        body(args, promise)
      } catch (e: Exception) {
        promise.reject((e as? CodedException)?.code ?: "ERR_UNEXPECTED", e.message, e)
      }
    }
  }
}
