package com.draroren.librarian.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.draroren.librarian.domain.backend.LiteServerBannerController
import com.draroren.librarian.domain.model.Badge
import com.draroren.librarian.domain.ui.LandscapeNavPosition
import com.draroren.librarian.domain.ui.PortraitNavVisibility
import com.draroren.librarian.ui.components.BadgeNotificationToast
import com.draroren.librarian.ui.components.LiteServerBanner
import com.draroren.librarian.ui.components.VoiceHelpDialog
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.screens.player.PlayerViewModel
import com.draroren.librarian.ui.voice.VoiceCommandController
import org.koin.compose.koinInject

/**
 * Signed-in layout: a Scaffold that takes hardware keys first, then the overlays. The banner,
 * voice dialogs and badge toast are each composed only while their own state flag or value says
 * so.
 */
@Composable
private fun authenticatedAppContent(
    playerViewModel: PlayerViewModel,
    navController: NavHostController,
    voiceCommandController: VoiceCommandController,
    isDriveModeShowingChrome: Boolean,
    isVoiceFirstSkinHidingChrome: Boolean,
    landscape: Boolean,
    landscapeNavPosition: LandscapeNavPosition,
    portraitNavVisibility: PortraitNavVisibility,
    startDestination: String,
    settings: State<*>,
    currentBadgeAward: MutableState<Badge?>,
) {
    // `onPreviewKeyEvent` sees hardware keys in the preview pass,
    // before any focused child gets them.
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .focusable()
            .onPreviewKeyEvent { event ->
                handlePreviewKeyEvent(event, playerViewModel, navController)
            },
        bottomBar = {
            chromeContent(
                isDriveModeShowingChrome = isDriveModeShowingChrome,
                isVoiceFirstSkinHidingChrome = isVoiceFirstSkinHidingChrome,
                landscape = landscape,
                landscapeNavPosition = landscapeNavPosition,
                portraitNavVisibility = portraitNavVisibility,
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        contentArea(
            navController = navController,
            startDestination = startDestination,
            settings = settings,
            landscape = landscape,
            innerPadding = innerPadding,
        )
    }
    // Resolved from Koin during composition; the banner's visibility and dismissal both go through
    // this one controller.
    val liteServerBannerController = koinInject<LiteServerBannerController>()

    // Overlay the lite-server banner above the Scaffold, pinned to the
    // top edge below the status-bar inset.
    val showLiteServerBanner by liteServerBannerController.showBanner.collectAsState()
    // collectAsState recomposes whenever showBanner emits, so the banner appears and disappears
    // with the controller's flow.
    if (showLiteServerBanner) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Dismiss is handed to the controller; the banner goes away only once showBanner emits
            // false.
            LiteServerBanner(
                onConfigureBackend = {
                    navController.navigate(Screen.BackendPicker.route)
                },
                onDismiss = { liteServerBannerController.dismiss() },
            )
        }
    }

    // Voice-activated command dialog. Only rendered while a command is
    // being captured.
    if (voiceCommandController.isListening) {
        // Back press or an outside tap clears isListening, which drops this dialog on the next
        // recomposition.
        AlertDialog(
            onDismissRequest = { voiceCommandController.isListening = false },
            confirmButton = {
                voiceCommandDialog(voiceCommandController = voiceCommandController)
            },
            icon = {
                Icon(
                    imageVector = Icons.Default.Mic,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
            },
            title = { Text("Listening") },
            text = {
                Text(
                    "Say the command — e.g. \"resume listometer\" or " +
                        "\"stop listometer\".",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            },
        )
    }

    // Voice-command help dialog; dismissing it clears the flag.
    if (voiceCommandController.showHelp) {
        // Shown independently of the listening dialog, so both can be up at once if both flags are
        // set.
        VoiceHelpDialog(
            onDismiss = { voiceCommandController.showHelp = false },
        )
    }

    if (currentBadgeAward.value != null) {
        // fillMaxSize with TopCenter pins the toast to the top; the 16dp horizontal padding keeps
        // it off the screen edges.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The non-null check above guards this read. Setting the value to null hides the
            // toast, and a later award shows it again.
            BadgeNotificationToast(
                badge = currentBadgeAward.value!!,
                onDismiss = { currentBadgeAward.value = null },
            )
        }
    }
}
