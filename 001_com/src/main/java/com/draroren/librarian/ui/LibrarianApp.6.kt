package com.draroren.librarian.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import com.draroren.librarian.domain.ui.LandscapeNavPosition
import com.draroren.librarian.domain.ui.PortraitNavVisibility
import com.draroren.librarian.ui.navigation.BottomNavigationBar
import com.draroren.librarian.ui.navigation.librarianNavGraph
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.ui.voice.VoiceCommandController

@Composable
private fun ConnectLinkConfirmMessage(
    hasCredentials: Boolean,
    target: String,
) {
    // Both message variants take the target as their format argument; only the wording differs by
    // credentials.
    Text(
        if (hasCredentials) {
            stringResource("connect_link_confirm_message_with_credentials", target)
        } else {
            stringResource("connect_link_confirm_message", target)
        },
    )
}

@Composable
private fun WrongServerEventDismissButton(
    wrongServerEventCount: State<Int>,
    lastShownWrongServerEvent: MutableState<Int>,
) {
    TextButton(
        onClick = {
            // Marks the current wrong-server event as already shown.
            lastShownWrongServerEvent.value = wrongServerEventCount.value
        },
        content = {
            Text(stringResource("wrong_server_event_dismiss_button"))
        },
    )
}

@Composable
private fun ExitAppButton(exitApp: () -> Unit) {
    TextButton(
        onClick = exitApp,
        content = {
            Text(stringResource("library_exit_confirm"))
        },
    )
}

@Composable
private fun CancelExitButton(showExitConfirmation: MutableState<Boolean>) {
    // Cancelling only hides the confirmation and leaves the app running.
    TextButton(
        onClick = { showExitConfirmation.value = false },
        content = {
            Text(stringResource("library_exit_cancel"))
        },
    )
}

@Composable
private fun BottomBarIfVisible(
    isDriveModeShowingChrome: Boolean,
    isVoiceFirstSkinHidingChrome: Boolean,
    landscape: Boolean,
    landscapeNavPosition: LandscapeNavPosition,
    portraitNavVisibility: PortraitNavVisibility,
) {
    // Landscape checks only the nav position and portrait checks only the visibility setting, so
    // each orientation ignores the other's preference.
    val bottomBarEnabled = if (landscape) {
        landscapeNavPosition == LandscapeNavPosition.BOTTOM
    } else {
        portraitNavVisibility == PortraitNavVisibility.SHOW
    }
    // The bar is drawn only when neither chrome flag is set and the orientation's setting enables
    // it; otherwise nothing is emitted and no space is reserved.
    if (!isDriveModeShowingChrome && !isVoiceFirstSkinHidingChrome && bottomBarEnabled) {
        BottomNavigationBar()
    }
}

@Composable
private fun AppNavHost(
    navController: NavHostController,
    startDestination: String,
    settings: State<AppSettings>,
    landscape: Boolean,
    innerPadding: PaddingValues,
) {
    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = Modifier
            .padding(innerPadding)
            .fillMaxSize(),
    ) {
        // The graph is built from the current settings snapshot passed in as a plain value.
        librarianNavGraph(
            navController,
            settings.value,
            landscape,
        )
    }
}

@Composable
private fun VoiceListeningStopButton(voiceCommandController: VoiceCommandController) {
    TextButton(
        onClick = { voiceCommandController.setListening(false) },
        content = {
            Text(stringResource("voice_listening_stop"))
        },
    )
}
