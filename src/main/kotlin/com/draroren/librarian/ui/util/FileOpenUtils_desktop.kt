/*
 * Opens a file in the desktop's default application through AWT Desktop, or through xdg-open when
 * the OPEN action is unsupported.
 */
package com.draroren.librarian.ui.util

import io.github.aakira.napier.Napier
import java.awt.Desktop
import java.io.File

fun openFileWith(path: String, mimeType: String) {
  try {
    val desktop = Desktop.getDesktop()
    if (desktop.isSupported(Desktop.Action.OPEN)) {
      desktop.open(File(path))
    } else {
      // Fallback: use xdg-open on Linux
      ProcessBuilder("xdg-open", path).start()
    }
  } catch (e: Exception) {
    // Any failure is only logged, so callers never see an exception.
    Napier.e("FileOpenUtils: cannot open file on desktop: $path", e)
  }
}
