/*
 * Loads a local file's bytes off the main thread for composition, yielding null while loading and
 * when the file is missing or reading throws.
 */
package com.draroren.librarian.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import io.github.aakira.napier.Napier
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberLocalBytes(path: String): ByteArray? {
    // Keyed on path, so a new path starts again from null.
    val bytes = remember(path) { mutableStateOf<ByteArray?>(null) }
    LaunchedEffect(path) {
        bytes.value = withContext(Dispatchers.IO) {
            try {
                // On desktop, path could be file:// or just an absolute path.
                val cleanPath = path.removePrefix("file://").removePrefix("file:")
                val file = File(cleanPath)
                if (file.exists()) {
                    file.readBytes()
                } else {
                    null
                }
            } catch (e: Exception) {
                Napier.e("Failed to load local bytes for $path", e, "LocalBytesLoader")
                null
            }
        }
    }
    return bytes.value
}
