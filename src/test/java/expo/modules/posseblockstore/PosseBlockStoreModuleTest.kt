/*
 * Checks the module's functions through callModule, which builds a fresh module for every call, so
 * calls within a test share state only through the Block Store stub's SharedPreferences;
 * assertions read the settled promise or those preferences directly.
 */
package expo.modules.posseblockstore

import android.app.KeyguardManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PosseBlockStoreModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * The backup test reads the cloud flag under this key, so it must be the key the module stores
   * under.
   */
  private val key = "com.yourposseai.posse.reinstall-recovery.v1"

  @Test
  fun savesAndReadsBackTheCredential() {
    // The accent and check mark test that non-ASCII text comes back unchanged through the byte
    // round trip.
    assertEquals(true, callModule(app, "setRecoveryCredentialAsync", "clé-✓").settled)
    assertEquals("clé-✓", callModule(app, "getRecoveryCredentialAsync").value)
  }

  @Test
  fun deletesTheCredentialSoAReadGivesNull() {
    callModule(app, "setRecoveryCredentialAsync", "secret")
    assertEquals(true, callModule(app, "deleteRecoveryCredentialAsync").settled)
    val promise = callModule(app, "getRecoveryCredentialAsync")
    assertEquals(true, promise.settled)
    assertNull(promise.code)
    assertNull(promise.value)
  }

  @Test
  fun backsUpToTheCloudOnlyOnASecureDevice() {
    val cloud = app.getSharedPreferences("blockstore.cloud", Context.MODE_PRIVATE)
    callModule(app, "setRecoveryCredentialAsync", "secret")
    // The default is true, so false means the flag was stored as false rather than missing;
    // Robolectric's device starts without a screen lock.
    assertEquals(false, cloud.getBoolean(key, true))
    shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    callModule(app, "setRecoveryCredentialAsync", "secret")
    assertEquals(true, cloud.getBoolean(key, false))
  }

  @Test
  fun rejectsACredentialOverTheSizeLimit() {
    // 4097 ASCII characters, one more than the stub's 4096-byte MAX_SIZE.
    val promise = callModule(app, "setRecoveryCredentialAsync", "x".repeat(4097))
    assertEquals("ERR_POSSE_BLOCK_STORE", promise.code)
    assertEquals("Could not save the reinstall recovery credential.", promise.message)
  }

  @Test
  fun rejectsWhenTheReactContextIsLost() {
    assertEquals("ERR_REACT_CONTEXT_LOST", callModule(null, "getRecoveryCredentialAsync").code)
  }
}
