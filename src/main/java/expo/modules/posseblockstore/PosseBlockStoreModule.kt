/*
 * Exposes three promise-based functions to JavaScript that save, read and delete one string
 * credential in Android Block Store under a fixed key. Each function gets a Block Store client
 * from the current React context, and throws if that context is gone. It then settles the promise
 * from the success or failure listener of the returned task. Saving first checks whether
 * end-to-end encryption is available, then passes either outcome to one private helper that stores
 * the value and settles the promise.
 */
package expo.modules.posseblockstore

import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.BlockstoreClient
import com.google.android.gms.auth.blockstore.DeleteBytesRequest
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest
import com.google.android.gms.auth.blockstore.StoreBytesData
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PosseBlockStoreModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PosseBlockStore")

    AsyncFunction("setRecoveryCredentialAsync") { value: String, promise: Promise ->
      val client = Blockstore.getClient(appContext.reactContext ?: throw Exceptions.ReactContextLost())
      // Back up to the cloud only when end-to-end encryption is available
      client.isEndToEndEncryptionAvailable()
        .addOnSuccessListener { isEndToEndEncryptionAvailable ->
          storeRecoveryCredential(value, client, promise, isEndToEndEncryptionAvailable)
        }
        .addOnFailureListener {
          // A failed availability check counts as unavailable, so the value is still stored, but
          // without cloud backup.
          storeRecoveryCredential(value, client, promise, false)
        }
    }

    AsyncFunction("getRecoveryCredentialAsync") { promise: Promise ->
      val client = Blockstore.getClient(appContext.reactContext ?: throw Exceptions.ReactContextLost())
      val request = RetrieveBytesRequest.Builder()
        .setKeys(listOf(RECOVERY_KEY))
        .build()
      client.retrieveBytes(request)
        .addOnSuccessListener { response ->
          val value = response.blockstoreDataMap[RECOVERY_KEY]?.bytes?.toString(Charsets.UTF_8)
          // Resolves null when no entry exists for the key, because the map lookup yields null
          // rather than failing.
          promise.resolve(value)
        }
        .addOnFailureListener { error ->
          promise.reject(ERROR_CODE, "Could not read the reinstall recovery credential.", error)
        }
    }

    AsyncFunction("deleteRecoveryCredentialAsync") { promise: Promise ->
      val client = Blockstore.getClient(appContext.reactContext ?: throw Exceptions.ReactContextLost())
      val request = DeleteBytesRequest.Builder()
        .setKeys(listOf(RECOVERY_KEY))
        .build()
      client.deleteBytes(request)
        .addOnSuccessListener {
          promise.resolve()
        }
        .addOnFailureListener { error ->
          promise.reject(ERROR_CODE, "Could not delete the reinstall recovery credential.", error)
        }
    }
  }

  private fun storeRecoveryCredential(
    value: String,
    client: BlockstoreClient,
    promise: Promise,
    shouldBackupToCloud: Boolean
  ) {
    // The string is encoded as UTF-8 here and decoded as UTF-8 on read, so it round-trips
    // unchanged.
    val data = StoreBytesData.Builder()
      .setBytes(value.toByteArray(Charsets.UTF_8))
      .setKey(RECOVERY_KEY)
      .setShouldBackupToCloud(shouldBackupToCloud)
      .build()
    client.storeBytes(data)
      .addOnSuccessListener { promise.resolve() }
      .addOnFailureListener { error ->
        promise.reject(ERROR_CODE, "Could not save the reinstall recovery credential.", error)
      }
  }

  private companion object {
    /**
     * All three rejection paths share this code, so callers can match on it.
     */
    const val ERROR_CODE = "ERR_POSSE_BLOCK_STORE"
    /**
     * Save, read and delete all address this single entry.
     */
    const val RECOVERY_KEY = "com.yourposseai.posse.reinstall-recovery.v1"
  }
}
