package expo.modules.posseblockstore

import android.content.Context
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the host's part: calls the module's functions named in `-Dcalls`, comma-separated, each
 * with an optional argument after a colon, and prints what each promise settled with.
 */
@RunWith(RobolectricTestRunner::class)
class PosseBlockStoreExample {
  @Test
  fun run() {
    for (call in System.getProperty("calls", "").split(',').filter { it.isNotBlank() }) {
      val name = call.substringBefore(':')
      val promise = callModule(RuntimeEnvironment.getApplication(), name, *listOfNotNull(
        call.substringAfter(':', "").takeIf { ':' in call }).toTypedArray())
      println("$name: " + when {
        !promise.settled -> "pending"
        promise.code != null -> "rejected ${promise.code} ${promise.message}"
        else -> "resolved ${promise.value}"
      })
    }
  }
}

/** Calls the module's function [name] as the host does, then runs the main looper, where Task listeners run. */
fun callModule(context: Context?, name: String, vararg args: Any?): Promise {
  val module = PosseBlockStoreModule().apply { appContext = AppContext(context) }
  val promise = Promise()
  module.definition().functions.getValue(name)(args.toList(), promise)
  shadowOf(Looper.getMainLooper()).idle()
  return promise
}
