package com.draroren.librarian.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontFamily
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavHostController
import com.draroren.librarian.domain.backend.ConnectLinkGate
import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.sync.EventSyncManager
import com.draroren.librarian.ui.components.LocalFinishedBooks
import com.draroren.librarian.ui.components.LocalSkinTopAppBarFontFamily
import com.draroren.librarian.ui.components.NetworkErrorProvider
import com.draroren.librarian.ui.screens.player.PlayerViewModel
import com.draroren.librarian.ui.theme.SkinBrowserPreview
import com.draroren.librarian.ui.util.LocalStatusBarDarkIcons
import com.draroren.librarian.ui.util.SystemUiController
import com.draroren.librarian.ui.voice.TextToSpeaker
import com.draroren.librarian.ui.voice.VoiceCommandController
import com.draroren.librarian.ui.voice.VoiceCommandMapper
import com.draroren.librarian.ui.voice.handleGlobalVoiceAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ThemedAppContent(skinTitleFont: FontFamily, currentActiveSkin: State<InstalledSkin>, finishedBooks: State<FinishedBookKeys>, settings: AppSettings) {
    // Luminance runs from 0 (black) to 1 (white), so a light background such as white (1.0) gets
    // dark status-bar icons and a dark one gets light icons.
    val defaultUseDarkIcons = MaterialTheme.colorScheme.background.luminance() > 0.5f
    // Remembered so content reading LocalStatusBarDarkIcons can override it; the effect below puts
    // the default back only when the background's brightness changes.
    val statusBarDarkIconsState = remember { mutableStateOf(defaultUseDarkIcons) }
    LaunchedEffect(defaultUseDarkIcons) {
        // Follow the theme's default whenever the background brightness changes
        statusBarDarkIconsState.value = defaultUseDarkIcons
    }
    // Runs on every recomposition, so any override of the icon state reaches the system bar right
    // away.
    SystemUiController.setStatusBarColor(Color.Transparent, statusBarDarkIconsState.value)
    SystemUiController.setWindowBackgroundColor(MaterialTheme.colorScheme.primary)
    val skin = currentActiveSkin.value
    CompositionLocalProvider(
        LocalStatusBarDarkIcons provides statusBarDarkIconsState,
        LocalSkinTopAppBarFontFamily provides skinTitleFont,
        // The built-in fallback skin is not exposed as an active skin
        LocalActiveSkin provides (if (skin.id == "builtin-fallback") null else skin),
        LocalFinishedBooks provides finishedBooks.value,
    ) {
        LibrarianAppLocalContent(settings)
    }
}

@Composable
private fun LibrarianAppContent(skinReady: Boolean, widgetColorVariants: List<WidgetThemeColors>, previewedSkinId: String?, previewedThemeSelection: SkinBrowserPreview.ThemeSelection?, settingsManager: SettingsManager, skinTitleFont: FontFamily, currentActiveSkin: State<InstalledSkin>, finishedBooks: State<FinishedBookKeys>, settings: AppSettings) {
    val primaryHex = MaterialTheme.colorScheme.primary.toWidgetHex()
    val onPrimaryHex = MaterialTheme.colorScheme.onPrimary.toWidgetHex()
    // Any change to a key cancels and restarts the effect, so the widget always gets the latest
    // colours and preview selection.
    LaunchedEffect(skinReady, primaryHex, onPrimaryHex, widgetColorVariants, previewedSkinId, previewedThemeSelection) {
        // Hand the current theme colours to the home-screen widget once the skin is ready
        if (!skinReady) return@LaunchedEffect
        settingsManager.updateWidgetColors(primaryHex, onPrimaryHex, widgetColorVariants, previewedSkinId, previewedThemeSelection)
    }
    NetworkErrorProvider {
        ThemedAppContent(skinTitleFont, currentActiveSkin, finishedBooks, settings)
    }
}

/**
 * Listening is marked off before the callback runs, so the callback sees the controller as idle.
 */
private fun handleRecognizedText(voiceCommandController: VoiceCommandController, text: String) {
    voiceCommandController.isListening = false
    voiceCommandController.onRecognized.invoke(text)
}

private fun handleVoiceText(playerViewModel: PlayerViewModel, navController: NavHostController, scope: CoroutineScope, globalTextToSpeaker: TextToSpeaker, settingsManager: SettingsManager, voiceCommandController: VoiceCommandController, text: String?) {
    // Null text, or text that maps to no action, is ignored.
    val action = if (text != null) {
        VoiceCommandMapper.mapToAction(text)
    } else {
        null
    }
    if (action != null) {
        handleGlobalVoiceAction(action, playerViewModel, navController, scope, globalTextToSpeaker, settingsManager) {
            voiceCommandController.requestHelp()
        }
    }
}

/**
 * The sync calls are launched in the scope because the observer callback cannot suspend; if the
 * scope is cancelled, they do not run.
 */
private fun DisposableEffectScope.observeLifecycleSync(lifecycle: Lifecycle, scope: CoroutineScope, eventSyncManager: EventSyncManager): DisposableEffectResult {
    // Sync pending events when the app goes to the background and when it comes back
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                scope.launch { eventSyncManager.flush() }
            }
            Lifecycle.Event.ON_START -> {
                scope.launch { eventSyncManager.sync() }
            }
            else -> Unit
        }
    }
    lifecycle.addObserver(observer)
    // Removing the observer on dispose stops a left composition from still triggering syncs and
    // keeps the lifecycle from holding onto it.
    return onDispose {
        lifecycle.removeObserver(observer)
    }
}

@Composable
private fun ConnectLinkRetryButton(scope: CoroutineScope, connectLinkGate: ConnectLinkGate) {
    // The retry suspends, so it runs in the scope; dismissing is called directly.
    TextButton(onClick = {
        scope.launch { connectLinkGate.retryPendingConnectLink() }
    }) {
        Text("Retry")
    }
}

@Composable
private fun ConnectLinkDismissButton(connectLinkGate: ConnectLinkGate) {
    TextButton(onClick = {
        connectLinkGate.clearPendingConnectLink()
    }) {
        Text("Dismiss")
    }
}
