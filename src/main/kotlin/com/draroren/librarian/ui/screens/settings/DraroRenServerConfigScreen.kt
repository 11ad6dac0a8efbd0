/*
 * Composable screen that sets up the connection to a DRAROREN_SERVER backend by working out a
 * starting server URL and passing it to DrarorenBackendAuthConnectScreen. It collects the
 * connected backends and the settings as Compose state, so it recomposes when either changes. It
 * then picks the first backend of that type and looks up its stored config. The starting URL comes
 * from that config, then from the saved settings URL, then from the app's configured API base URL.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.draroren.librarian.domain.backend.DraroRenServerConfig
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.Config
import org.koin.compose.koinInject

@Composable
fun DraroRenServerConfigScreen(
    navController: NavController,
    backendManager: BackendManager = koinInject(),
    settingsManager: SettingsManager = koinInject(),
    config: Config = koinInject()
) {
    val connectedBackends by backendManager.connectedBackends.collectAsState()
    val settings by settingsManager.settings.collectAsState()
    // find returns the first matching backend, or null when none is connected; the later steps
    // accept that null.
    val existingBackend = connectedBackends.find { it.type == BackendType.DRAROREN_SERVER }
    // With no server backend found, the delegate reads a remembered state that stays false.
    val isConnected by existingBackend?.isConnected?.collectAsState() ?: remember { mutableStateOf(false) }

    // The safe cast leaves this null when the stored config is not an DraroRenServerConfig.
    val existingConfig = backendManager.getConfig(existingBackend?.id) as? DraroRenServerConfig
    // The same base URL serves as the last fallback, the default and the placeholder.
    val defaultServerUrl = config.apiBaseUrl

    DrarorenBackendAuthConnectScreen(
        navController = navController,
        backendType = BackendType.DRAROREN_SERVER,
        initialUrl = existingConfig?.apiUrl
            ?: settings.apiUrl.takeIf { it.isNotBlank() }
            ?: defaultServerUrl,
        defaultUrl = defaultServerUrl,
        existingConfig = existingConfig,
        helpTitle = stringResource("backend_server_connect_help_title"),
        helpSummary = stringResource("backend_server_connect_help_summary"),
        helpSteps = listOf(
            stringResource("backend_server_connect_help_step_hosted"),
            stringResource("backend_server_connect_help_step_demo"),
            stringResource("backend_server_connect_help_step_private"),
            stringResource("backend_server_connect_help_step_signin")
        ),
        placeholder = defaultServerUrl,
        backendManager = backendManager
    )
}
