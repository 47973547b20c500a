package com.renvazo.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object Ads {

    /** A cached ad ready to play. */
    data class Ad(val id: String, val file: File, val closeAfter: Int)

    // Flipped by the poll in info(); persisted in prefs across launches.
    private val _enabled = MutableStateFlow(true)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    private lateinit var dir: File
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        dir = File(context.cacheDir, "ads")
        prefs = context.getSharedPreferences("ads", Context.MODE_PRIVATE)
        _enabled.value = prefs.getBoolean("enabled", true) // last known state until the poll answers
    }

    /** Polls the current ad and refreshes the enabled flag. Null: ads are off. */
    suspend fun info(): Api.AdInfo? = Api.ad().also { setEnabled(it != null) }

    /** Same as info(), but keeps the last known state when the poll fails. */
    suspend fun refresh(): Boolean {
        try {
            info()
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates instead of being logged as a
            // failed poll.
            throw e
        } catch (e: Exception) {
            Log.i("vpn55", "ads state not refreshed: ${e.message}")
        }
        return _enabled.value
    }

    /** Downloads the ad (unless already cached) and remembers it with its close delay. */
    suspend fun download(info: Api.AdInfo): Ad {
        dir.mkdirs()
        // Characters outside [A-Za-z0-9._-] become "_", e.g. id "a/b:1" gives "a_b_1.mp4".
        val file = File(dir, info.id.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".mp4")
        if (!file.exists()) {
            // Downloading to a ".part" name and renaming keeps a half-written file from passing
            // the exists() check above.
            val tmp = File(dir, file.name + ".part")
            Api.download(info.url, tmp)
            tmp.renameTo(file)
            // Past ads: keep nothing but the current one.
            dir.listFiles()?.filter { it != file }?.forEach { it.delete() }
        }
        // Recorded only once the file is in place, so cached() never points at a partial download.
        prefs.edit().putString("file", file.name).putInt("close_after", info.closeAfter).apply()
        return Ad(info.id, file, info.closeAfter)
    }

    /** The currently cached ad, available without network. */
    fun cached(): Ad? {
        val name = prefs.getString("file", null) ?: return null
        val file = File(dir, name).takeIf { it.exists() } ?: return null
        // The id here is the sanitized file name, which may differ from the id given to
        // download().
        return Ad(file.nameWithoutExtension, file, prefs.getInt("close_after", 10))
    }

    private fun setEnabled(on: Boolean) {
        // Only a real change is logged; the flag and prefs are written either way.
        if (_enabled.value != on) Events.log("ads_state", mapOf("enabled" to on))
        _enabled.value = on
        prefs.edit().putBoolean("enabled", on).apply()
    }

}
