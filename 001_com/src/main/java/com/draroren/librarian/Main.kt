package com.draroren.librarian

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.draroren.librarian.ui.theme.LibrarianTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.jetbrains.skia.Image

/**
 * SupervisorJob keeps one failed startup task from cancelling the other tasks in this scope.
 */
private val startupScope =
    CoroutineScope(
        SupervisorJob() + Dispatchers.Default,
    )

fun main() =
    application {
        // This block can run again on recomposition, so the service is started through its
        // once-only entry point.
        startWorkstationSkinsServiceOnce(scope = startupScope)
        Window(
            onCloseRequest = ::exitApplication,
            title = "AB Librarian",
            state =
                rememberWindowState(
                    width = 1_200.dp,
                    height = 800.dp,
                    placement = WindowPlacement.Floating,
                ),
            icon = loadDesktopAppIcon(),
        ) {
            DesktopLibrarianApp()
        }
    }

private fun loadDesktopAppIcon(): BitmapPainter {
    // A missing icon resource throws IllegalStateException and aborts startup instead of opening a
    // window without an icon.
    val inputStream =
        object {}.javaClass.getResourceAsStream("/icon.png")
            ?: error("Required value was null.")
    val imageBytes = inputStream.readBytes()
    val image = Image.makeFromEncoded(imageBytes)
    return BitmapPainter(image.toComposeImageBitmap())
}

@Composable
fun DesktopLibrarianApp() {
    LibrarianTheme {
        App()
    }
}
