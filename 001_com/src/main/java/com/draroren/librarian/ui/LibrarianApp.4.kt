package com.draroren.librarian.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.backend.BackendConnectLink
import com.draroren.librarian.domain.player.PlayerStateManager
import com.draroren.librarian.domain.player2.BuiltInSkins
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.screens.ftue.FtueScreen
import com.draroren.librarian.ui.screens.player.PlayerUiState
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CoroutineScope
import org.koin.compose.koinInject

private fun pendingConnectLinkOf(state: State<BackendConnectLink?>): BackendConnectLink? = state.value

private fun pendingBookApiIdOf(state: State<Int?>): Int? = state.value

private fun wrongServerEventCountOf(state: State<Int>): Int = state.value

private fun lastShownWrongServerEventOf(state: MutableState<Int>): Int = state.value

private fun setLastShownWrongServerEvent(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun openBadgesRequestedOf(state: State<Boolean>): Boolean = state.value

private fun openRecommendationsRequestedOf(state: State<Boolean>): Boolean = state.value

private fun openMessagesRequestedOf(state: State<Boolean>): Boolean = state.value

private fun showExitConfirmationOf(state: MutableState<Boolean>): Boolean = state.value

private fun setShowExitConfirmation(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun playerUiStateOf(state: State<PlayerUiState>): PlayerUiState = state.value

private fun onIgnoredString(value: String) {
}

private fun isBuiltInSkin(value: String): Boolean {
    return BuiltInSkins.builtInKeyFromSkinId(value) != null
}

// Chooses between the first-run screen, a loading placeholder and the authenticated app.
@Composable
private fun LibrarianAppContent(settings: AppSettings) {
    val playerStateManager: PlayerStateManager = koinInject()
    val audioPlayer: com.draroren.librarian.domain.audio.AudioPlayer = koinInject()
    val authViewModel: AuthViewModel = koinInject()
    val authState by authViewModel.state.collectAsState()
    // Starts true so the placeholder shows until the startup block, which receives this state,
    // sets it to false.
    val isAppInitializingState = remember { mutableStateOf(true) }
    val isAppInitializing by isAppInitializingState
    // Library is the fallback route unless the startup block writes another one.
    val startDestinationRouteState = remember { mutableStateOf(Screen.Library.route) }
    val startDestinationRoute by startDestinationRouteState
    // Keyed on both injected instances so the same block object is reused across recompositions.
    val startupEffect = remember(playerStateManager, audioPlayer) {
        startupEffectBlock(playerStateManager, audioPlayer, startDestinationRouteState, isAppInitializingState)
    }
    // Unit is the only key, so the startup block runs once while this content stays composed and
    // is not restarted if a new block is remembered.
    LaunchedEffect(Unit, startupEffect)

    val hasSeenFtue = settings.hasSeenFtue
    // Runs on every recomposition, not only at launch.
    Napier.d(tag = "LibrarianApp", message = "App entry: hasSeenFtue=$hasSeenFtue, wantsToLogin=${authState.wantsToLogin}, wantsToRegister=${authState.wantsToRegister}, initializing=$isAppInitializing")

    // The first-run screen takes precedence over initialization, but the startup effect has
    // already been launched above it.
    if (!hasSeenFtue) {
        Napier.d(tag = "LibrarianApp", message = "Showing FTUE screen")
        // Remembered so the first-run screen receives the same lambda instance on each
        // recomposition.
        val onFtueDone = remember { {} }
        FtueScreen(onFtueDone)
    } else if (isAppInitializing) {
        Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background))
    } else {
        AuthenticatedApp(startDestination = startDestinationRoute)
    }
}

/**
 * Each platform supplies the actual block, which writes the start route and the initializing flag.
 */
internal expect fun startupEffectBlock(playerStateManager: PlayerStateManager, audioPlayer: com.draroren.librarian.domain.audio.AudioPlayer, startDestinationRoute: MutableState<String>, isAppInitializing: MutableState<Boolean>): suspend CoroutineScope.() -> Unit
