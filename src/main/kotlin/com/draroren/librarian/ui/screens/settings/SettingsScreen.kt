/*
 * Root of the settings screens. It shows a search field, then either the search results or the
 * list of categories. A non-blank query filters SettingsSearchIndex by localized title or
 * keywords, ignoring case. A blank query shows the fixed categories, plus Admin for an admin user.
 * Every row navigates to its route. The content is wrapped in SettingsFocusScope, and each
 * category row is tagged with settingsAnchor of its route, which is how focusSection picks the row
 * to scroll to.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.components.settings.NavigationRow
import com.draroren.librarian.ui.components.settings.SettingsSection
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.koinInject

/** Settings categories, in the order shown; the anchor id is the category's part of the route. */
private val settingsCategories = listOf(
    Screen.SettingsAccount, Screen.ConnectedServices, Screen.SettingsPlayback, Screen.SettingsAudio,
    Screen.SettingsDownloads, Screen.LookAndFeel, Screen.UIConfiguration, Screen.SettingsIntegrations,
    Screen.SettingsNotifications, Screen.BlockedItems, Screen.SettingsAbout, Screen.SettingsDiagnostics,
)

/**
 * Settings root: a search over [SettingsSearchIndex] (title and keywords; a result opens its
 * route) and one row per category. [focusSection] names a category row to scroll to and highlight.
 */
@Composable
fun SettingsScreen(navController: NavController, focusSection: String? = null) {
    // Only remembered for this composition, so the query is empty again when the screen returns.
    var query by remember { mutableStateOf("") }
    // The admin menu joins the categories for a signed-in admin.
    val isAdmin = koinInject<AuthViewModel>().state.collectAsState().value.user?.isAdmin == true
    // Recomputed only when the query changes. An entry matches when its localized title or any
    // keyword contains the query; "sync" matches a title containing "Sync".
    val results = remember(query) {
        if (query.isBlank()) emptyList()
        else SettingsSearchIndex.entries.filter { entry ->
            getString(entry.entryId).contains(query, ignoreCase = true) ||
                entry.keywords.any { it.contains(query, ignoreCase = true) }
        }
    }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("nav_settings")) },
                navigationIcon = {
                    IconButton(onClick = { navController.navigateUp() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource("back"))
                    }
                },
            )
        },
    ) { padding ->
        SettingsFocusScope(focus = focusSection) {
            Column(
                Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    leadingIcon = { Icon(Icons.Default.Search, null) },
                    placeholder = { Text(stringResource("settings_search")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Any non-blank query replaces the category list with results, even when nothing
                // matches.
                if (query.isNotBlank()) {
                    // The subtitle is the parent category's title, or empty when the entry has
                    // none.
                    results.forEach { entry ->
                        NavigationRow(
                            title = stringResource(entry.entryId),
                            subtitle = entry.parentCategoryEntryId?.let { stringResource(it) } ?: "",
                            icon = Icons.Default.Search,
                            onClick = { navController.navigate(entry.route) },
                        )
                    }
                } else {
                    // Admin, when shown, is appended after the fixed categories.
                    SettingsSection(title = stringResource("nav_settings"), icon = Icons.Default.Settings) {
                        (settingsCategories + listOfNotNull(Screen.Admin.takeIf { isAdmin })).forEach { screen ->
                            NavigationRow(
                                title = stringResource(screen.titleKey),
                                subtitle = "",
                                icon = screen.icon,
                                onClick = { navController.navigate(screen.route) },
                                modifier = Modifier.settingsAnchor(screen.route),
                            )
                        }
                    }
                }
            }
        }
    }
}
