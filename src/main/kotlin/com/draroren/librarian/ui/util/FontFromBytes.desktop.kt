package com.draroren.librarian.ui.util

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import io.github.aakira.napier.Napier
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val fontCacheDir: File by lazy {
    File(System.getProperty("java.io.tmpdir"), "librarian-skin-fonts").apply { mkdirs() }
}

/**
 * JVM (Desktop) implementation: writes [bytes] to a content-hash-named temp
 * file in the JVM temp directory so that the same font bytes always map to the
 * same path (avoids accumulating duplicates across restarts) and then loads it
 * via Compose Multiplatform's `Font(file = ...)`. Returns null if the font
 * cannot be written or loaded.
 */
suspend fun fontFamilyFromBytes(
    identity: String,
    bytes: ByteArray,
    weight: FontWeight,
    style: FontStyle,
): FontFamily? = withContext(Dispatchers.Default) {
    try {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        val hex = buildString {
            // Two lowercase hex digits per byte give a 64-character name for the 32-byte digest.
            for (b in digest) append("%02x".format(b))
        }
        val cacheFile = File(fontCacheDir, "${hex}.ttf")
        // The file name is the SHA-256 of the content, so identical bytes reuse the existing file
        // instead of rewriting it, even across restarts.
        if (!cacheFile.exists()) {
            // Write to a unique temp file first and rename it into place, so the hash name
            // only ever refers to a complete file.
            val tmpFile = File.createTempFile(hex, ".tmp", fontCacheDir)
            try {
                tmpFile.writeBytes(bytes)
                if (!tmpFile.renameTo(cacheFile) && !cacheFile.exists()) {
                    error("could not move font into cache")
                }
            } finally {
                tmpFile.delete()
            }
        }
        FontFamily(Font(cacheFile, weight, style))
    } catch (e: Exception) {
        // skip: best-effort font resolution failure
        Napier.w("fontFamilyFromBytes: failed to load font '$identity'", e, tag = "FontFromBytes")
        // Returning null lets the caller fall back to another font instead of failing.
        null
    }
}
