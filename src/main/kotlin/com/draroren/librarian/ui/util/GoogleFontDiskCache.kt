package com.draroren.librarian.ui.util

import io.github.aakira.napier.Napier
import java.io.File

/**
 * JVM/desktop on-disk cache for Google Fonts TTF files.
 *
 * Layout: `~/.librarian/cache/google-fonts/<sanitized-name>.ttf`
 * (falls back to the JVM temp directory if `user.home` is missing or blank).
 *
 * This is a synchronous utility — callers in coroutine context should wrap
 * `get` / `put` in `withContext(Dispatchers.IO)` if needed.
 */
object GoogleFontDiskCache {

    private val cacheDir: File by lazy {
        val home = System.getProperty("user.home")
            ?.takeIf { it.isNotBlank() }
        // A missing or blank user.home falls back to the JVM temp directory.
        val base = if (home != null) {
            File(home, ".librarian/cache/google-fonts")
        } else {
            File(System.getProperty("java.io.tmpdir"), "librarian-cache/google-fonts")
        }
        // The mkdirs result is ignored. If it fails, the failure shows up later as an exception
        // caught in get/put.
        base.apply { mkdirs() }
    }

    fun get(familyName: String): ByteArray? {
        return try {
            // Names that differ only in case or punctuation share one file, for example "Open
            // Sans" and "open_sans".
            val file = File(cacheDir, sanitizeFontFileName(familyName))
            // A zero-length file is treated as a cache miss.
            if (file.exists() && file.length() > 0) file.readBytes() else null
        } catch (e: Exception) {
            // skip: best-effort cache read — disk errors should not crash the app
            Napier.w("GoogleFontDiskCache.get failed for '$familyName'", e, tag = "GoogleFontDiskCache")
            null
        }
    }

    fun put(familyName: String, bytes: ByteArray) {
        try {
            val file = File(cacheDir, sanitizeFontFileName(familyName))
            // Writing replaces any existing file for the same sanitized name.
            file.writeBytes(bytes)
        } catch (e: Exception) {
            // skip: best-effort cache write — disk errors should not crash the app
            Napier.w("GoogleFontDiskCache.put failed for '$familyName'", e, tag = "GoogleFontDiskCache")
        }
    }

    fun contains(familyName: String): Boolean {
        return try {
            val file = File(cacheDir, sanitizeFontFileName(familyName))
            file.exists() && file.length() > 0
        } catch (e: Exception) {
            // Any error is reported as "not cached", without logging.
            false
        }
    }
}

/**
 * Build a filesystem-safe filename from a font family name.
 * E.g. "Open Sans" → "open_sans.ttf"
 */
internal fun sanitizeFontFileName(familyName: String): String =
    familyName.trim().lowercase()
        .replace(Regex("[^a-z0-9_-]+"), "_")
        .plus(".ttf")
