// Stand-in for Google Play services' Block Store, which these machines lack: it keeps each entry
// on the device, in the Context's SharedPreferences, and answers with real play-services Tasks.
package com.google.android.gms.auth.blockstore

import android.app.KeyguardManager
import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Blockstore {
  fun getClient(context: Context) = BlockstoreClient(context)
}

class BlockstoreClient(private val context: Context) {
  /**
   * Entries are kept as Base64 text in this app's own preferences, so they go when the app's data
   * goes, unlike Block Store, whose data can outlive a reinstall.
   */
  private val entries = context.getSharedPreferences("blockstore", Context.MODE_PRIVATE)
  /** Whether each entry is to be backed up to the cloud. */
  private val cloud = context.getSharedPreferences("blockstore.cloud", Context.MODE_PRIVATE)

  /** Block Store encrypts end to end only on a device with a screen lock. */
  fun isEndToEndEncryptionAvailable(): Task<Boolean> =
    Tasks.forResult((context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure)

  fun storeBytes(data: StoreBytesData): Task<Int> {
    if (data.bytes.size > MAX_SIZE) {
      return Tasks.forException(IllegalArgumentException("More than $MAX_SIZE bytes"))
    }
    entries.edit().putString(data.key, Base64.encodeToString(data.bytes, Base64.NO_WRAP)).apply()
    // Only the flag is recorded here and nothing leaves the device, unlike Block Store, which
    // backs such entries up to the cloud.
    cloud.edit().putBoolean(data.key, data.shouldBackupToCloud).apply()
    return Tasks.forResult(data.bytes.size)
  }

  fun retrieveBytes(request: RetrieveBytesRequest): Task<RetrieveBytesResponse> =
    Tasks.forResult(RetrieveBytesResponse(request.keys.filter(entries::contains).associateWith {
      RetrieveBytesResponse.BlockstoreData(Base64.decode(entries.getString(it, ""), Base64.NO_WRAP))
    }))

  fun deleteBytes(request: DeleteBytesRequest): Task<Boolean> {
    val held = request.keys.filter(entries::contains)
    held.forEach {
      entries.edit().remove(it).apply()
      cloud.edit().remove(it).apply()
    }
    return Tasks.forResult(held.isNotEmpty())
  }

  companion object {
    const val MAX_SIZE = 4096
  }
}

class StoreBytesData(val bytes: ByteArray, val key: String, val shouldBackupToCloud: Boolean) {
  class Builder {
    private var bytes = ByteArray(0)
    private var key = ""
    private var shouldBackupToCloud = false

    fun setBytes(bytes: ByteArray) = apply { this.bytes = bytes }

    fun setKey(key: String) = apply { this.key = key }

    fun setShouldBackupToCloud(shouldBackupToCloud: Boolean) = apply { this.shouldBackupToCloud = shouldBackupToCloud }

    fun build() = StoreBytesData(bytes, key, shouldBackupToCloud)
  }
}

class RetrieveBytesRequest(val keys: List<String>) {
  class Builder {
    private var keys = listOf<String>()

    fun setKeys(keys: List<String>) = apply { this.keys = keys }

    fun build() = RetrieveBytesRequest(keys)
  }
}

class DeleteBytesRequest(val keys: List<String>) {
  class Builder {
    private var keys = listOf<String>()

    fun setKeys(keys: List<String>) = apply { this.keys = keys }

    fun build() = DeleteBytesRequest(keys)
  }
}

class RetrieveBytesResponse(val blockstoreDataMap: Map<String, BlockstoreData>) {
  class BlockstoreData(val bytes: ByteArray)
}
