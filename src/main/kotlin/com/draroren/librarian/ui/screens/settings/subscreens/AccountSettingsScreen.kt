/*
 * Renders the account settings sub-screen from three injected flows: auth state, settings and the
 * connected backends, each collected as Compose state so the screen recomposes on every new value.
 * Connected backends are listed for connecting or opening, and tapping one navigates by route.
 * Sync controls appear only when at least one connected backend has the history sync capability.
 * User edits go straight back through the SettingsViewModel update methods, and initialFocus is
 * passed to the SettingsFocusScope that wraps rows tagged with settingsAnchor names.
 */
package com.draroren.librarian.ui.screens.settings.subscreens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.backend.BackendCapability
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.settings.SettingsViewModel
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.components.settings.SettingsSection
import com.draroren.librarian.ui.components.settings.SwitchRow
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.screens.settings.AlphaBackendsToggle
import com.draroren.librarian.ui.screens.settings.BackendServiceTypeList
import com.draroren.librarian.ui.screens.settings.DeviceNameRow
import com.draroren.librarian.ui.screens.settings.SettingsFocusScope
import com.draroren.librarian.ui.screens.settings.SyncIntervalRow
import com.draroren.librarian.ui.screens.settings.settingsAnchor
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.DeviceIdProvider
import org.koin.compose.koinInject

/**
 * Settings sub-screen for connected service backends and, when any connected
 * backend supports history sync, the sync options.
 *
 * [initialFocus] names the settings anchor handed to [SettingsFocusScope].
 */
@Composable
fun AccountSettingsScreen(
    navController:      NavController,
    initialFocus:       String?                   = null,
    authViewModel:      AuthViewModel             = koinInject(),
    backendManager:     BackendManager            = koinInject(),
    settingsViewModel:  SettingsViewModel         = koinInject(),
    deviceIdProvider:   DeviceIdProvider          = koinInject()
) {
    // Reading these with `by` makes every later use see the latest emitted value, so toggles below
    // redraw as soon as the view model publishes new settings.
    val authState        by authViewModel.state.collectAsState()
    val settings         by settingsViewModel.settings.collectAsState()
    val connectedBackends by backendManager.connectedBackends.collectAsState()
    // The list shown is the connected list itself, with no further filtering at this point.
    val availableBackends = connectedBackends
    // Keyed on the backend list, the filter reruns only when that list changes. For example, two
    // connected backends where one has HISTORY_SYNC give a one-item syncBackends, which is enough
    // to show the sync section.
    val syncBackends = remember(availableBackends) {
        availableBackends.filter { BackendCapability.HISTORY_SYNC in it.capabilities }
    }

    LibrarianScaffold(
        topBar   = {
            ExpressivePrimaryTopAppBar(
                title          = { Text(stringResource("settings_account")) },
                navigationIcon = {
                    IconButton(onClick = { navController.navigateUp() }) {
                        // navigateUp pops back to whichever screen opened this one.
                        Icon(Icons.Default.ArrowBack, contentDescription = stringResource("back"))
                    }
                }
            )
        }
    ) { padding ->
        SettingsFocusScope(focus = initialFocus) {
            // The scaffold padding comes before verticalScroll so content starts below the top
            // bar, while the 16dp padding after it scrolls along with the content.
            Column(
                modifier            = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                SettingsSection(stringResource("settings_connected_services"), Icons.Default.Hub) {
                    Text(
                        text  = stringResource("connected_services_intro"),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.settingsAnchor("connectedServices").padding(bottom = 8.dp)
                    )
                    // The same enableAlphaBackends value is also passed to the list below, so
                    // flipping it changes the list once the settings flow re-emits.
                    AlphaBackendsToggle(
                        enabled = settings.enableAlphaBackends,
                        onEnabledChange = settingsViewModel::updateAlphaBackendsEnabled
                    )
                    // Arguments are positional. The first lambda picks a navigation route for a
                    // tapped backend type. The last lambda counts a backend as usable only if it
                    // is reachable and, for the DRAROREN_SERVER type, the user is also
                    // authenticated: a reachable server backend while signed out yields false, and
                    // any other reachable type yields true.
                    BackendServiceTypeList(
                        availableBackends,
                        { type, connected ->
                            val route = if (connected != null) {
                                // route may return null for this id, and in that case the generic
                                // config screen for the type is used instead.
                                Screen.BackendDetailById.route(connected.id)
                                    ?: Screen.BackendConfig.route(type.name)
                            } else {
                                // With no connected instance of this type, the user is sent to set
                                // one up by type name.
                                Screen.BackendConfig.route(type.name)
                            }
                            navController.navigate(route)
                        },
                        Modifier,
                        false,
                        settings.enableAlphaBackends,
                        { backend, isReachable ->
                            isReachable && (!backend.type.requiresGlobalAuthSession() || authState.isAuthenticated)
                        }
                    )
                }

                // With no sync-capable backend, the whole sync section, including the device name
                // and interval, is left out.
                if (syncBackends.isNotEmpty()) {
                SettingsSection(stringResource("settings_sync"), Icons.Default.Hub) {
                    // joinToString uses its default ", " separator, so two sync backends named A
                    // and B produce the argument "A, B" for the subtitle string.
                    SwitchRow(
                        title    = stringResource("settings_auto_sync"),
                        subtitle = stringResource(
                            "settings_sync_applies_to",
                            syncBackends.joinToString { it.displayName }
                        ),
                        checked  = settings.autoSync,
                        onCheckedChange = settingsViewModel::updateAutoSync,
                        modifier = Modifier.settingsAnchor("autoSync")
                    )
                    // Turning auto sync off only hides the next two rows. The stored device name
                    // and interval stay in settings.
                    if (settings.autoSync) {
                        Spacer(Modifier.height(4.dp))
                        // The fallback name is read from DeviceIdProvider on each recomposition,
                        // and edits are passed to updateDeviceName.
                        DeviceNameRow(
                            deviceName = settings.deviceName,
                            default    = deviceIdProvider.getDeviceName(),
                            onSave     = settingsViewModel::updateDeviceName,
                            modifier   = Modifier.settingsAnchor("deviceName")
                        )
                        Spacer(Modifier.height(4.dp))
                        // The interval is kept and saved in minutes, as the parameter name says.
                        SyncIntervalRow(
                            intervalMinutes = settings.syncIntervalMinutes,
                            onSave = settingsViewModel::updateSyncIntervalMinutes,
                            modifier = Modifier.settingsAnchor("syncInterval")
                        )
                    }
                }
                }
            }
        }
    }
}

// Only the AB Librarian server backend depends on the app-wide auth session.
private fun BackendType.requiresGlobalAuthSession(): Boolean = this == BackendType.DRAROREN_SERVER
