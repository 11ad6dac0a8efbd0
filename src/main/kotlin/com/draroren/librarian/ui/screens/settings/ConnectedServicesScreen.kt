/*
 * Renders a settings screen that lists backend service types and sends each tap either to a
 * connected backend's detail page or to the configuration flow. It also shows sync controls that
 * depend on which backends are connected. State comes from BackendManager's connected backends,
 * AuthViewModel's session state, and SettingsViewModel's settings and lightweight sync state. Each
 * is collected as Compose state, so any change recomposes the screen. Controls never change local
 * state: they call SettingsViewModel update methods, and new values come back through the
 * collected settings.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.backend.BackendCapability
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.settings.SettingsViewModel
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.components.settings.SwitchRow
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.DeviceIdProvider

import org.koin.compose.koinInject

/**
 * A hub screen listing all backend service types. Tapping an unconnected service starts
 * the connection flow; tapping a connected service navigates to its detail screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectedServicesScreen(
    navController: NavController,
    backendManager: BackendManager = koinInject(),
    authViewModel: AuthViewModel = koinInject(),
    settingsViewModel: SettingsViewModel = koinInject(),
    deviceIdProvider: DeviceIdProvider = koinInject(),
) {
    val backends by backendManager.connectedBackends.collectAsState()
    val authState by authViewModel.state.collectAsState()
    val settings by settingsViewModel.settings.collectAsState()
    val lightweightSyncState by settingsViewModel.lightweightSyncState.collectAsState()
    // Keyed on backends, so the HISTORY_SYNC filter runs again only when the connected list
    // changes, not when auth or settings updates recompose the screen.
    val syncBackends = remember(backends) {
        backends.filter { BackendCapability.HISTORY_SYNC in it.capabilities }
    }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("connected_services")) },
                navigationIcon = {
                    IconButton(onClick = { navController.navigateUp() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource("back"))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The screen draws its own intro text here and passes showIntro = false to the list
            // below.
            Text(
                text = stringResource("connected_services_intro"),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // The same enableAlphaBackends value also goes to the list as alphaBackendsEnabled, so
            // the toggle and the list read one stored setting.
            AlphaBackendsToggle(
                enabled = settings.enableAlphaBackends,
                onEnabledChange = settingsViewModel::updateAlphaBackendsEnabled,
            )

            // The lambda decides whether a backend is shown as connected. For example, a reachable
            // DRAROREN_SERVER backend while signed out yields false, and any unreachable backend
            // yields false. LOCAL_FOLDER counts as set up only when localFolderSyncPath is
            // non-blank, so an empty or whitespace-only path gives an empty set.
            BackendServiceTypeList(
                connectedBackends = backends,
                onServiceSelected = { type, connectedBackend ->
                    val route =
                        if (connectedBackend != null) {
                            // route(connectedBackend.id) can be null. In that case the elvis falls
                            // back to the configuration route for the type, the same route an
                            // unconnected service gets.
                            Screen.BackendDetailById.route(connectedBackend.id)
                                ?: Screen.BackendConfig.route(type.name)
                        } else {
                            Screen.BackendConfig.route(type.name)
                        }
                    navController.navigate(route)
                },
                showIntro = false,
                alphaBackendsEnabled = settings.enableAlphaBackends,
                isConnectedForDisplay = { backend, isReachable ->
                    // Unreachable backends, and server backends without a signed-in session, can't be opened.
                    isReachable &&
                        (!backend.type.requiresGlobalAuthSession() || authState.isAuthenticated)
                },
                setUpTypes = if (settings.localFolderSyncPath.isNotBlank()) setOf(BackendType.LOCAL_FOLDER) else emptySet(),
            )

            // With no HISTORY_SYNC-capable backend connected, the whole block is skipped,
            // including the divider and heading.
            if (syncBackends.isNotEmpty()) {
                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                Text(
                    text = stringResource("settings_sync"),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                // joinToString uses its default ", " separator, so two sync backends named A and B
                // produce the argument "A, B".
                SwitchRow(
                    title = stringResource("settings_auto_sync"),
                    subtitle =
                        stringResource(
                            "settings_sync_applies_to",
                            syncBackends.joinToString { it.displayName },
                        ),
                    checked = settings.autoSync,
                    onCheckedChange = settingsViewModel::updateAutoSync,
                )
                // The device name and interval rows appear only while autoSync is on. Turning it
                // off hides them, but this screen does not change their stored values.
                if (settings.autoSync) {
                    Spacer(Modifier.height(4.dp))
                    // getDeviceName() is called each time this block recomposes to supply the
                    // default shown beside the stored deviceName.
                    DeviceNameRow(
                        deviceName = settings.deviceName,
                        default = deviceIdProvider.getDeviceName(),
                        onSave = settingsViewModel::updateDeviceName,
                    )
                    Spacer(Modifier.height(4.dp))
                    SyncIntervalRow(
                        intervalMinutes = settings.syncIntervalMinutes,
                        onSave = settingsViewModel::updateSyncIntervalMinutes,
                    )
                }
            }
            // This checks the full backends list, not syncBackends, so the Drive section appears
            // whenever a GOOGLE_DRIVE backend is connected, whatever its capabilities. Its
            // sync-now action is wired to syncLocalFolderNow.
            if (backends.any { it.type == BackendType.GOOGLE_DRIVE }) {
                GoogleDriveSyncSection(
                    enabled = settings.driveSyncEnabled,
                    accountEmail = settings.driveAccountEmail,
                    syncState = lightweightSyncState,
                    onEnabledChange = settingsViewModel::updateDriveSyncEnabled,
                    onAccountChange = settingsViewModel::updateDriveAccountEmail,
                    onSyncNow = settingsViewModel::syncLocalFolderNow,
                )
            }
        }
    }
}

/**
 * Server backends can only be used with the app-wide signed-in session.
 */
private fun BackendType.requiresGlobalAuthSession(): Boolean =
    this == BackendType.DRAROREN_SERVER

@Preview(showBackground = true)
@Composable
private fun ConnectedServicesPreview() {
    MaterialTheme {
        // The screen itself needs Koin-injected dependencies, so the preview only shows the theme.
    }
}
