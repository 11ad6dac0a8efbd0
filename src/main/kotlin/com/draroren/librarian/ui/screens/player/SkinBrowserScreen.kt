/*
 * Shows the installed skins as a list, with a chaos-mode chip row on top, and marks the skin that
 * settings name as applied. Skins come from the skin manager's flow and settings from the settings
 * manager's state flow. Both are collected into Compose state, so the list and the check mark
 * recompose when either emits. A tap on a row launches applySkin in the screen's coroutine scope
 * with the snackbar host and message strings. A chip tap writes the new chaos mode back through
 * the settings manager, whose next emission moves the chip selection.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.player2.BuiltInSkins
import com.draroren.librarian.domain.player2.SkinManager
import com.draroren.librarian.domain.settings.ChaosMode
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.screens.skins.applySkin
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** Installed skins (built-in ones once extracted); a tap makes that skin the player's skin. */
@Composable
fun SkinBrowserScreen(onBack: () -> Unit) {
    val skinManager: SkinManager = koinInject()
    val settingsManager: SettingsManager = koinInject()
    // Starts empty, so the list shows no rows until the flow first emits.
    val skins by skinManager.installedSkins.collectAsState(initial = emptyList())
    // Called without an initial value, so settings must be a StateFlow whose current value is
    // shown from the first frame.
    val settings by settingsManager.settings.collectAsState()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Only handed to applySkin; the check mark below reads appliedSkinId from settings, not this
    // state.
    val activeSkinId = remember { mutableStateOf<String?>(null) }
    // Both messages are looked up here during composition, so the click coroutine only receives
    // plain strings.
    val strSkinApplied = stringResource("my_skins_applied")
    val strApplyFailed = stringResource("my_skins_apply_failed")
    // Rescans on open, so built-in skins extracted after startup are listed too.
    LaunchedEffect(Unit) { skinManager.loadInstalledSkins() }
    // The app shows the saved skin, or the default skin when none is saved.
    val appliedSkinId = settings.player2SkinId ?: BuiltInSkins.defaultSkinId()
    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("my_skins")) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("back")) }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item {
                // The chip's selection only changes after the update is saved and the settings
                // flow emits the new mode.
                ChaosModeRow("my_skins_chaos", settings.skinChaosMode) { mode -> scope.launch { settingsManager.updateSkinChaosMode(mode) } }
            }
            // The check mark matches by id, so every row whose id equals appliedSkinId shows it.
            items(skins.size) { index ->
                val skin = skins[index]
                ListItem(
                    headlineContent = { Text(skin.manifest.skinName) },
                    supportingContent = skin.manifest.description?.let { { Text(it) } },
                    trailingContent = {
                        if (skin.id == appliedSkinId) Icon(Icons.Default.Check, contentDescription = stringResource("my_skins_active"))
                    },
                    modifier = Modifier.clickable {
                        scope.launch {
                            // Each tap starts its own coroutine in the remembered scope. That
                            // scope is cancelled when the screen leaves composition, so an apply
                            // still running then is stopped too.
                            applySkin(skinManager, skin.id, settingsManager, snackbarHostState, strSkinApplied, strApplyFailed, activeSkinId)
                        }
                    },
                )
            }
        }
    }
}

/** Off, or a random skin or theme (weighted by the player menu's votes) at each start or for each book. */
@Composable
internal fun ChaosModeRow(titleKey: String, mode: ChaosMode, onSelect: (ChaosMode) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(8.dp)) {
        Text(stringResource(titleKey), style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Pairs each mode with its label key; the chip whose mode equals the current mode is
            // drawn selected, and a tap reports its mode even if it is already selected.
            listOf(
                ChaosMode.OFF to "off",
                ChaosMode.PER_LAUNCH to "chaos_mode_per_launch",
                ChaosMode.PER_BOOK to "chaos_mode_per_book",
            ).forEach { (choice, key) ->
                FilterChip(selected = mode == choice, onClick = { onSelect(choice) }, label = { Text(stringResource(key)) })
            }
        }
    }
}
