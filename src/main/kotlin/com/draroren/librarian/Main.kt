/*
 * Starts the desktop app. main preloads the built-in skin manifests on a background scope, sets up
 * config and logging, and starts Koin. It then takes a few singletons from Koin to wire up the
 * backend manager, the localized error texts and network monitoring, and opens one Compose window.
 * The window restores its size from DesktopWindowSizePreferences and saves it on close. Its key
 * handler turns F5, Ctrl/Cmd+R, Space and Alt+arrow keys into DesktopShortcut events on
 * DesktopKeyboardShortcutBus. The content wraps LibrarianApp in the theme, a full-size surface and
 * TextInputSessions, whose isOpen flag gates the Space shortcut.
 */
package com.draroren.librarian

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import com.draroren.librarian.di.appModule
import com.draroren.librarian.di.desktopModule
import com.draroren.librarian.di.desktopSharedModule
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.debug.NapierLogInterceptor
import com.draroren.librarian.domain.player2.BuiltInSkins
import com.draroren.librarian.ui.LibrarianApp
import com.draroren.librarian.ui.theme.LibrarianTheme
import com.draroren.librarian.ui.util.DesktopKeyboardShortcutBus
import com.draroren.librarian.ui.util.DesktopShortcut
import com.draroren.librarian.ui.util.TextInputSessions
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.AppConfig
import com.draroren.librarian.util.NetworkStatusManager
import com.draroren.librarian.util.UserErrorMessageInstaller
import io.github.aakira.napier.DebugAntilog
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.jetbrains.skia.Image
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import org.koin.core.logger.PrintLogger

/**
 * SupervisorJob means that if one launched child fails, the scope and its other children are not
 * cancelled. Dispatchers.Default keeps this startup work off the thread that runs main.
 */
private val startupScope =
    CoroutineScope(
        SupervisorJob() + Dispatchers.Default,
    )

fun main() {
    // Preload built-in skin manifests in the background.
    startupScope.launch {
        // Nothing awaits this, so the preload runs at the same time as the rest of main and the
        // first window.
        BuiltInSkins.preloadManifestIndex()
    }
    // The start runs once, before application {}, whose block runs again on recomposition (a
    // second startKoin would throw).
    AppConfig.init()
    // Each call to Napier.base adds an antilog, so every log line goes to both the debug output
    // and the interceptor.
    Napier.base(DebugAntilog())
    Napier.base(NapierLogInterceptor())
    startKoin {
        logger(PrintLogger(Level.INFO))
        modules(appModule, desktopModule, desktopSharedModule)
    }
    // GlobalContext.get() throws until Koin has started, so this and the lookups below must come
    // after startKoin.
    AppConfig.backendManager = GlobalContext.get().get<BackendManager>()
    // Constructing the installer puts the localized error texts in place of UserErrors' fallback.
    GlobalContext.get().get<UserErrorMessageInstaller>()
    GlobalContext.get().get<NetworkStatusManager>().startMonitoring()
    startWorkstationSkinsServiceOnce(scope = startupScope)
    application {
        // remember keeps a single WindowState across recompositions, so the stored size is read
        // only once and is not reset each time the application block recomposes.
        val windowState = remember {
            WindowState(
                position = WindowPosition.Aligned(Alignment.Center),
                size = DesktopWindowSizePreferences.load(),
            )
        }
        val appIcon = remember {
            loadDesktopAppIcon()
        }
        val windowTitle = stringResource("desktop_window_title")

        // The lambda reads windowState.size only when close is requested, so it saves the size at
        // that moment. Sizes under 320 dp are silently skipped by save.
        val onCloseAction = remember(windowState, this) {
            {
                DesktopWindowSizePreferences.save(windowState.size)
                exitApplication()
            }
        }

        Window(
            onCloseRequest = onCloseAction,
            state = windowState,
            title = windowTitle,
            icon = appIcon,
            onKeyEvent = { keyEvent ->
                if (keyEvent.type != KeyEventType.KeyDown) return@Window false

                val isCtrlOrMeta = keyEvent.isCtrlPressed || keyEvent.isMetaPressed

                when {
                    // F5 — refresh
                    keyEvent.key == Key.F5 -> {
                        // Returning true consumes the key-down so it is not passed on. F5 is
                        // checked first, so it always means refresh, whatever modifiers are held.
                        DesktopKeyboardShortcutBus.emit(DesktopShortcut.REFRESH)
                        true
                    }
                    // Ctrl+R / Cmd+R — refresh
                    isCtrlOrMeta && keyEvent.key == Key.R -> {
                        DesktopKeyboardShortcutBus.emit(DesktopShortcut.REFRESH)
                        true
                    }
                    // The player's keys, when no focused control has consumed them: Space (not
                    // while a text field is focused, which types the space but leaves its
                    // key-down), Alt+→/← 10 s, with Ctrl/Cmd 1 min.
                    keyEvent.key == Key.Spacebar && !isCtrlOrMeta && !TextInputSessions.isOpen -> {
                        DesktopKeyboardShortcutBus.emit(DesktopShortcut.PLAY_PAUSE)
                        true
                    }
                    // Ctrl+Alt+→ reaches this branch and emits SKIP_FORWARD_LARGE, while Alt+→
                    // alone emits SKIP_FORWARD. Ctrl+Alt+R never gets here because the refresh
                    // branch matches first.
                    keyEvent.isAltPressed && keyEvent.key == Key.DirectionRight -> {
                        DesktopKeyboardShortcutBus.emit(if (isCtrlOrMeta) DesktopShortcut.SKIP_FORWARD_LARGE else DesktopShortcut.SKIP_FORWARD)
                        true
                    }
                    keyEvent.isAltPressed && keyEvent.key == Key.DirectionLeft -> {
                        DesktopKeyboardShortcutBus.emit(if (isCtrlOrMeta) DesktopShortcut.SKIP_BACKWARD_LARGE else DesktopShortcut.SKIP_BACKWARD)
                        true
                    }
                    else -> false
                }
            },
        ) {
            DesktopLibrarianApp()
        }
    }
}

/**
 * Loads /icon.png from the classpath through an anonymous object's class and decodes it with Skia.
 * A missing resource throws IllegalStateException during the first composition.
 */
private fun loadDesktopAppIcon(): BitmapPainter {
    val inputStream =
        object {}.javaClass.getResourceAsStream("/icon.png")
            ?: error("Required value was null.")
    val imageBytes = inputStream.use { it.readBytes() }
    val image = Image.makeFromEncoded(imageBytes)
    return BitmapPainter(image.toComposeImageBitmap())
}

@Composable
fun DesktopLibrarianApp() {
    LibrarianTheme {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            // All text input sessions opened inside LibrarianApp go through TextInputSessions.
            InterceptPlatformTextInput(TextInputSessions) {
                LibrarianApp()
            }
        }
    }
}
