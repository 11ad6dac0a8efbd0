/*
 * Defines a server QR scanner contract and a composable factory that returns a stub scanner which
 * is never available.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

interface ServerQrScanner {
    val isAvailable: Boolean
    fun scan()
}

@Composable
fun rememberServerQrScanner(
    onResult: (String) -> Unit,
    onError: (String) -> Unit
): ServerQrScanner {
    // Keyed only on onError because onResult is never invoked; scan() always reports an error
    // instead of producing a result.
    return remember(onError) {
        object : ServerQrScanner {
            override val isAvailable: Boolean = false

            override fun scan() {
                onError("QR scanning is only available on Android.")
            }
        }
    }
}
