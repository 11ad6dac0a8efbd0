/*
 * Shows the connect screen for the DraroRen Lite backend, prefilled from an existing Lite backend
 * when there is one. It reads the connected backends from BackendManager, takes the first one of
 * Lite type, observes its connection flag and loads its stored config. It then hands the config's
 * server URL, the localized help texts and the manager to DrarorenBackendAuthConnectScreen.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.draroren.librarian.domain.backend.DraroRenLiteConfig
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.koinInject

@Composable
fun DraroRenLiteConfigScreen(
    navController: NavController,
    backendManager: BackendManager = koinInject()
) {
    // Recomposes whenever the manager's backend list changes, so the Lite lookup below follows
    // backends that are added or removed.
    val backends by backendManager.connectedBackends.collectAsState()
    val existing = backends.firstOrNull { it.type == BackendType.DRAROREN_LITE }
    // Without an existing Lite backend, fall back to a remembered "not connected" state
    val isConnected by existing?.isConnected?.collectAsState() ?: remember { mutableStateOf(false) }
    // The safe cast leaves existingConfig null when the stored config is not an
    // DraroRenLiteConfig, so the URL field then starts empty.
    val existingConfig = backendManager.getConfig(existing?.id) as? DraroRenLiteConfig

    // Without a Lite config, initialUrl is the empty string and existingConfig is null, so the
    // shared screen starts blank.
    DrarorenBackendAuthConnectScreen(
        navController = navController,
        backendType = BackendType.DRAROREN_LITE,
        initialUrl = existingConfig?.serverUrl ?: "",
        defaultUrl = "",
        existingConfig = existingConfig,
        helpTitle = stringResource("lite_help_title"),
        helpSummary = stringResource("lite_help_summary"),
        helpSteps = listOf(
            stringResource("lite_help_step_url"),
            stringResource("lite_help_step_signin"),
            stringResource("lite_help_step_connected")
        ),
        placeholder = stringResource("ab_librarian_lite_url_placeholder"),
        backendManager = backendManager
    )
}
