// Stand-in for Expo's module runtime, which needs a React Native app build: the promise and
// context that the host hands to a module.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)

/** Holds what the call settled with: [value] once resolved, or [code] and [message] once rejected. */
class Promise {
  var settled = false
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  fun resolve(value: Any? = null) {
    settled = true
    this.value = value
  }

  fun reject(code: String, message: String?, cause: Throwable?) {
    settled = true
    this.code = code
    this.message = message
  }
}
