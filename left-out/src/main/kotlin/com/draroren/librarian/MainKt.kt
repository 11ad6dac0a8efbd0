/*
 * Opens one desktop Compose window that shows LibrarianApp, with an icon decoded from the bundled
 * icon.png resource; closing the window exits the application.
 */
package com.draroren.librarian

import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

import com.draroren.librarian.ui.LibrarianApp

import org.jetbrains.skia.Image

fun main() = application {
	// remember keeps the decoded icon across recompositions, so the resource is read and decoded
	// only once.
	val desktopAppIcon = remember { loadDesktopAppIcon() }
	Window(onCloseRequest = ::exitApplication, title = "Librarian 2.0", icon = desktopAppIcon) { LibrarianApp() }
}

private fun loadDesktopAppIcon(): BitmapPainter {
	// An anonymous object gives a class to resolve the bundled resource from
	val stream = checkNotNull(object {}.javaClass.getResourceAsStream("/icon.png"))
	// use closes the stream even if reading throws.
	val bytes = stream.use { it.readBytes() }
	val imageBitmap = Image.makeFromEncoded(bytes).toComposeImageBitmap()
	return BitmapPainter(imageBitmap)
}
