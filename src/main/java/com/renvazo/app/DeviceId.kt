/*
 * Gives each install one random identifier, saved in the app's files directory and cached in
 * memory after first use.
 */
package com.renvazo.app

import android.content.Context
import android.util.Log
import java.io.File
import java.security.SecureRandom

object DeviceId {
	private const val FILE = "device_id"

	@Volatile
	private var cached: String? = null

	/**
	 * 256-битный идентификатор устройства в нижнем регистре hex.
	 * [Context] не удерживаем — только `filesDir`.
	 */
	fun get(context: Context): String =
		cached ?: synchronized(this) {
			// The second check inside the lock stops two threads that both saw null from creating
			// two different ids.
			cached ?: load(context).also { cached = it }
		}

	private fun load(context: Context): String {
		val f = File(context.filesDir, FILE)
		val existing = if (f.exists()) f.readText().trim() else ""
		// A missing, empty or malformed file fails the 64-hex-digit check and falls through to
		// regeneration.
		if (FORMAT.matches(existing)) {
			Log.i("vpn55", "device id loaded: ${existing.take(8)}…")
			return existing
		}

		// 32 random bytes, two lowercase hex digits each, give the 64 characters FORMAT requires.
		val fresh = ByteArray(32).also(SecureRandom()::nextBytes)
			.joinToString("") { "%02x".format(it) }
		val tmp = File(context.filesDir, "$FILE.tmp")
		tmp.writeText(fresh)
		// A failed rename throws before cached is set, so the next get retries.
		check(tmp.renameTo(f)) { "cannot save device id" }
		Log.i("vpn55", "device id created: ${fresh.take(8)}…")
		return fresh
	}

	private val FORMAT = Regex("[0-9a-f]{64}")
}
