package com.draroren.librarian.ui.util

import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.StringSelection

/** Desktop: copy [text] to the system clipboard. */
fun shareText(text: String, title: String) {
    try {
        // In a headless environment this throws HeadlessException, which the catch below swallows.
        val clipboard: Clipboard = Toolkit.getDefaultToolkit().systemClipboard
        // A null owner means nothing is notified when other content replaces this.
        clipboard.setContents(StringSelection(text), null)
    } catch (_: Exception) {
        // Clipboard unavailable — drop silently.
    }
}

/** Desktop: file sharing is not supported. */
@Suppress("UNUSED_PARAMETER")
fun shareFile(fileName: String, data: ByteArray, mimeType: String, title: String) {
    // Not supported on desktop; silently ignored.
}
