package com.renvazo.app

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads the pairing code stored in the APK's APK Signing Block, without unzipping anything:
 * only the end of the file and the signing block are read.
 *
 * If the block or the pair is not found, returns null.
 */
object ApkCode {
    private const val EOCD_MAGIC = 0x06054b50 // End of Central Directory
    private const val BLOCK_MAGIC = "APK Sig Block 42"
    private const val PAIR_ID = 0x76706e35

    fun read(context: Context): String? = try {
        val file = File(context.packageCodePath)
        RandomAccessFile(file, "r").use { raf ->
            // --- 1. EOCD lives in the last bytes (comment ≤ 64 KB) ---
            val tail = minOf(raf.length(), 22L + 0xFFFF).toInt()
            val buf = ByteArray(tail)
            raf.seek(raf.length() - tail)
            raf.readFully(buf)
            val bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)
            val eocd = (buf.size - 22 downTo 0).firstOrNull { bb.getInt(it) == EOCD_MAGIC }
                ?: return@use null
            // Offset 16 holds the Central Directory start as an unsigned 32-bit value.
            val cdOffset = bb.getInt(eocd + 16).toLong() and 0xFFFF_FFFFL

            // --- 2. Block footer: "APK Sig Block 42" right before the Central Directory ---
            val footer = ByteArray(24)
            raf.seek(cdOffset - footer.size)
            raf.readFully(footer)
            if (String(footer, 8, 16, Charsets.US_ASCII) != BLOCK_MAGIC) return@use null
            val blockSize = ByteBuffer.wrap(footer).order(ByteOrder.LITTLE_ENDIAN).getLong(0)

            // --- 3. Walk the pairs: uint64 size, uint32 id, value ---
            val block = ByteArray((blockSize - 24).toInt())
            // blockSize excludes its own leading 8-byte field, so this seek lands on the first
            // pair. Reading blockSize - 24 bytes stops before the footer, e.g. 4096 gives 4072.
            raf.seek(cdOffset - blockSize)
            raf.readFully(block)
            val pairs = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN)
            while (pairs.remaining() >= 12) {
                val size = pairs.getLong().toInt()
                val id = pairs.getInt()
                // The pair size counts the 4-byte id as well as the value.
                val value = ByteArray(size - 4)
                pairs.get(value)
                if (id == PAIR_ID) return@use value.decodeToString().trim().ifEmpty { null }
            }
            null
        }
    } catch (e: Exception) {
        // Any malformed size or out-of-range read ends here as null.
        null
    }
}
