// Stand-in for Expo's module runtime: the coded exceptions with which a call rejects.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String) : Exception(message)

object Exceptions {
  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The React context has been lost.")
}
