/*
 * Renders the notifications settings page: a scaffold with a back-navigating top bar and a
 * scrollable column holding one section of two switches. Each switch reads its checked state from
 * the view model's collected settings and writes changes back through a matching update method.
 * The whole column sits inside a focus scope given the optional initialFocus, and each row is
 * tagged with its own anchor name.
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
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.settings.SettingsViewModel
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.components.settings.SettingsSection
import com.draroren.librarian.ui.components.settings.SwitchRow
import com.draroren.librarian.ui.screens.settings.SettingsFocusScope
import com.draroren.librarian.ui.screens.settings.settingsAnchor
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.koinInject

@Composable
fun NotificationsSettingsScreen(
    navController: NavController,
    initialFocus: String? = null,
    settingsViewModel: SettingsViewModel = koinInject()
) {
    // The no-argument collectAsState requires settings to be a StateFlow. Reading it through the
    // delegate means every new settings value recomposes this screen.
    val settings by settingsViewModel.settings.collectAsState()
    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("settings_title_notifications")) },
                navigationIcon = {
                    IconButton(onClick = { navController.navigateUp() }) {
                        // The back icon's description comes from the localized strings, so screen
                        // readers announce it in the current language.
                        Icon(Icons.Default.ArrowBack, contentDescription = stringResource("settings_back"))
                    }
                }
            )
        }
    ) { padding ->
        SettingsFocusScope(initialFocus) {
            // The scaffold padding is applied before verticalScroll, so the scrolling area stays
            // clear of the top bar. The later 16.dp padding insets the scrolled content itself.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                SettingsSection(
                    title = stringResource("settings_notifications_section"),
                    icon = Icons.Default.Notifications
                ) {
                    // The checked value comes only from settings, so the switch visibly flips
                    // after the view model updates the stream, not on tap alone. The method
                    // reference passes the new Boolean straight through.
                    SwitchRow(
                        title = stringResource("settings_enable_notifications"),
                        subtitle = stringResource("settings_enable_notifications_desc"),
                        checked = settings.enableNotifications,
                        onCheckedChange = settingsViewModel::updateNotificationsEnabled,
                        modifier = Modifier.settingsAnchor("enableNotifications")
                    )
                    // This adds an 8.dp gap between the two rows inside the section.
                    Spacer(modifier = Modifier.height(8.dp))
                    // No enabled flag is passed, so this switch can be toggled even while the
                    // first switch has notifications turned off.
                    SwitchRow(
                        title = stringResource("settings_in_app_badge_notifications"),
                        subtitle = stringResource("settings_in_app_badge_notifications_desc"),
                        checked = settings.showInAppBadgeNotifications,
                        onCheckedChange = settingsViewModel::updateShowInAppBadgeNotifications,
                        modifier = Modifier.settingsAnchor("badgeNotifications")
                    )
                }
            }
        }
    }
}
