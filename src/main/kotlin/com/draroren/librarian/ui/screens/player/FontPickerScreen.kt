package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.player2.SkinManager
import com.draroren.librarian.domain.player2.SkinStorage
import com.draroren.librarian.domain.player2.ZipUtils
import com.draroren.librarian.domain.settings.FontSizePreference
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.screens.settings.settingsAnchor
import com.draroren.librarian.ui.util.stringResource
import io.ktor.client.HttpClient
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Font picker: system and Google fonts (searchable); the selected font becomes the app font or
 * the title font, or both overrides are reset.
 */
@Composable
fun FontPickerScreen(navController: NavController, focusAnchor: String? = null) {
    val settingsManager: SettingsManager = koinInject()
    val httpClient: HttpClient = koinInject()
    val skinManager: SkinManager = koinInject()
    val skinStorage: SkinStorage = koinInject()
    val zipUtils: ZipUtils = koinInject()
    val scope = rememberCoroutineScope()
    val settings by settingsManager.settings.collectAsState()
    // Starts on the saved font, so the row in use is ticked.
    val selected = remember { mutableStateOf<FontDescriptor?>(settings.appFontOverride ?: settings.titleFontOverride) }
    var query by remember { mutableStateOf("") }
    val items = remember(query) { GoogleFontCatalog.filter(query, FontCategory.ALL) }
    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text("Fonts") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            // The text size of the whole app; the settings search opens this row as "fontSize".
            Column(Modifier.fillMaxWidth().settingsAnchor("fontSize", focusAnchor == "fontSize").padding(vertical = 8.dp)) {
                Text(stringResource("settings_font_size"), style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(
                        FontSizePreference.SMALL to "settings_font_size_small",
                        FontSizePreference.DEFAULT to "settings_font_size_default",
                        FontSizePreference.LARGE to "settings_font_size_large",
                        FontSizePreference.EXTRA_LARGE to "settings_font_size_extra_large",
                        FontSizePreference.HUGE to "settings_font_size_huge",
                    ).forEach { (preference, key) ->
                        FilterChip(
                            selected = settings.fontSizePreference == preference,
                            onClick = { scope.launch { updateFontSizePreference(settingsManager, preference) } },
                            label = { Text(stringResource(key)) },
                        )
                    }
                }
            }
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Search fonts") }, singleLine = true)
            Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(enabled = selected.value != null, onClick = { scope.launch { setAppFontOverride(settingsManager, selected) } }) { Text("Use for app") }
                Button(enabled = selected.value != null, onClick = { scope.launch { setTitleFontOverride(settingsManager, selected) } }) { Text("Use for titles") }
                OutlinedButton(onClick = { scope.launch { clearAllFontOverrides(settingsManager) } }) { Text("Reset") }
            }
            LazyColumn(Modifier.weight(1f)) {
                items(items.size) { index ->
                    FontCatalogItemContent(items, selected, httpClient, skinManager, skinStorage, zipUtils, this, index)
                }
            }
        }
    }
}
