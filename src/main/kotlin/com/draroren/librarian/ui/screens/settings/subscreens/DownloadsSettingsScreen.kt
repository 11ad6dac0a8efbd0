/*
 * Builds the downloads settings screen: local folder, download switches, the live download queue,
 * storage usage, file viewer preference and a link to tag filters. Each setting is read from
 * SettingsViewModel's state flow and written back through its matching update call, while the
 * queue is read from DownloadManager's progress map. The storage section can also delete the
 * player's book. The player's current or last loaded book id feeds a produceState that loads that
 * book from BookRepository and keeps it only if it is downloaded and finished. Confirming deletion
 * calls the player, then bumps a counter that reruns that lookup.
 */
package com.draroren.librarian.ui.screens.settings.subscreens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Downloading
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.settings.SettingsViewModel
import com.draroren.librarian.ui.components.DownloadItemContent
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.components.settings.SettingsSection
import com.draroren.librarian.ui.components.settings.SwitchRow
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.screens.library.LibraryViewModel
import com.draroren.librarian.ui.screens.library.components.cards.StorageInfoCard
import com.draroren.librarian.ui.screens.player.PlayerViewModel
import com.draroren.librarian.ui.screens.settings.ContentPathRow
import com.draroren.librarian.ui.screens.settings.FavoriteAutoActionRow
import com.draroren.librarian.ui.screens.settings.SettingsFocusScope
import com.draroren.librarian.ui.screens.settings.settingsAnchor
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.UserErrors
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * The dependencies default to Koin injections, so callers usually pass only the NavController and,
 * optionally, an initialFocus name that is handed to SettingsFocusScope; the anchors below use
 * names such as "localFolder" and "wifiOnly".
 */
@Composable
fun DownloadsSettingsScreen(
    navController: NavController,
    settingsViewModel: SettingsViewModel = koinInject(),
    initialFocus: String? = null,
    downloadManager: DownloadManager = koinInject(),
    playerViewModel: PlayerViewModel = koinInject(),
    bookRepository: BookRepository = koinInject(),
    libraryViewModel: LibraryViewModel = koinInject(),
) {
    val settings by settingsViewModel.settings.collectAsState()
    val downloads by downloadManager.downloadProgress.collectAsState()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Controls the delete confirmation dialog at the end of the function. It is held with remember
    // rather than rememberSaveable, so an open dialog closes after a configuration change.
    var confirmDeleteFinished by remember { mutableStateOf(false) }
    // Serves only as a key of the produceState below. Raising it from 0 to 1 after a deletion
    // restarts the lookup, so the delete button disappears once the book no longer counts as a
    // finished download.
    var finishedDownloadRefresh by remember { mutableStateOf(0) }
    // The player deletes its current or last loaded book; it is offered here only once that book is
    // a finished download, as the player's book-finished summary offers it.
    val playerState by playerViewModel.uiState.collectAsState()
    // Read only for its storage totals, which feed the storage card.
    val library by libraryViewModel.uiState.collectAsState()
    // The book in playback takes precedence over the last loaded one. When neither exists, the id
    // is null, finishedDownload stays null and no delete button is offered.
    val loadedBookId = (playerState.playbackInfo.book ?: playerState.lastLoadedBook)?.id
    // The producer restarts whenever the id or the refresh counter changes. The state keeps its
    // previous value until the new lookup assigns one, so an old book can stay shown briefly. A
    // failed lookup gives null, as does a book that is downloaded but not finished.
    val finishedDownload by produceState<Book?>(null, loadedBookId, finishedDownloadRefresh) {
        value = loadedBookId?.let { bookRepository.getBook(it).getOrNull() }?.takeIf { it.isDownloaded && it.isFinished }
    }

    // The scaffold hosts the snackbar that reports the result of a deletion.
    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("settings_downloads_section")) },
                navigationIcon = {
                    IconButton(onClick = { navController.navigateUp() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        SettingsFocusScope(focus = initialFocus) {
            // The scaffold padding is applied before the scroll and the 16dp padding after it, so
            // the inner margin scrolls with the content.
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                SettingsSection(
                    title = stringResource("settings_local_folder"),
                    icon = Icons.Default.Folder
                ) {
                    ContentPathRow(
                        path = settings.localLibraryPath,
                        onPathSelected = { settingsViewModel.updateContentPath(it) },
                        modifier = Modifier.settingsAnchor("localFolder")
                    )
                }

                SettingsSection(
                    title = stringResource("settings_downloads_section"),
                    icon = Icons.Default.Download
                ) {
                    SwitchRow(
                        title = stringResource("settings_wifi_only"),
                        subtitle = stringResource("settings_wifi_only_desc"),
                        checked = settings.wifiOnlyDownloads,
                        onCheckedChange = { settingsViewModel.updateWifiOnlyDownloads(it) },
                        modifier = Modifier.settingsAnchor("wifiOnly")
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    SwitchRow(
                        title = stringResource("settings_auto_download_series"),
                        subtitle = stringResource("settings_auto_download_series_desc"),
                        checked = settings.autoDownloadNextInSeries,
                        onCheckedChange = { settingsViewModel.updateAutoDownloadNextInSeries(it) },
                        modifier = Modifier.settingsAnchor("autoDownloadSeries")
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    FavoriteAutoActionRow(
                        action = settings.favoriteAutoAction,
                        onActionSelected = { settingsViewModel.updateFavoriteAutoAction(it) },
                        modifier = Modifier.settingsAnchor("favoriteAutoAction")
                    )
                }

                // Every download of this run and those restored after a restart, in queue order. Each
                // row pauses, resumes or cancels its book, or clears it once completed.
                SettingsSection(
                    title = stringResource("download_ui_title"),
                    icon = Icons.Default.Downloading
                ) {
                    // An empty progress map shows a single hint line instead of a list.
                    if (downloads.isEmpty()) {
                        Text(stringResource("download_ui_no_active"), style = MaterialTheme.typography.bodySmall)
                    } else {
                        // The values are snapshotted as a list on each recomposition, and the same
                        // list goes to DownloadItemContent, so the index the lazy list passes in
                        // refers to the same download in both places.
                        val items = downloads.values.toList()
                        // The click handler passes the book id as both bookId and apiId of the
                        // details route.
                        val itemContent = DownloadItemContent(items, downloadManager, scope) { bookId ->
                            navController.navigate(Screen.bookDetails(bookId = bookId, apiId = bookId))
                        }
                        // A lazy list inside a vertically scrolling Column needs a bounded height,
                        // and Compose rejects an infinite one. The 400dp cap supplies that bound,
                        // and longer queues scroll inside the list.
                        LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                            // Keying by bookId keeps each row's state with its book when downloads
                            // are removed or reordered. Compose requires these keys to be unique
                            // within the list.
                            items(items.size, key = { items[it].bookId }) { index -> itemContent(this, index) }
                        }
                    }
                }

                // The library's usage figure, and the space of the book last played to free once it is finished.
                SettingsSection(
                    title = stringResource("settings_storage"),
                    icon = Icons.Default.Storage
                ) {
                    // The usage and available figures come straight from the library state, and
                    // showRemaining asks the card to show free space as well.
                    StorageInfoCard(library.totalStorageUsed, library.totalStorageAvailable, showRemaining = true)
                    // Shown only while the lookup above holds a book, so a book that is
                    // unfinished, not downloaded, not found or still loading has no button.
                    if (finishedDownload != null) {
                        // The button only opens the confirmation dialog; deletion itself happens
                        // in the dialog's confirm handler.
                        OutlinedButton(onClick = { confirmDeleteFinished = true }) {
                            Text(stringResource("player_book_finished_delete_download"))
                        }
                    }
                }

                SettingsSection(
                    title = stringResource("settings_files_section"),
                    icon = Icons.Default.Description
                ) {
                    SwitchRow(
                        title = stringResource("settings_prefer_in_app_file_viewer"),
                        subtitle = stringResource("settings_prefer_in_app_file_viewer_desc"),
                        checked = settings.preferInAppFileViewer,
                        onCheckedChange = { settingsViewModel.updatePreferInAppFileViewer(it) },
                        modifier = Modifier.settingsAnchor("preferInAppFileViewer")
                    )
                }

                SettingsSection(
                    title = stringResource("tag_filters_title"),
                    icon = Icons.AutoMirrored.Filled.Label
                ) {
                    // Whole row opens the tag filter screen
                    Row(
                        modifier = Modifier
                            .settingsAnchor("tagFilters")
                            .fillMaxWidth()
                            .clickable { navController.navigate(Screen.TagFilters.route) },
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weight lets the title column take all the width the arrow does not
                        // need, which keeps the arrow at the row's right edge.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(stringResource("tag_filters_title"), style = MaterialTheme.typography.bodyLarge)
                            Text(
                                stringResource("tag_filters_row_subtitle"),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                    }
                }
            }
        }
    }

    // The dialog sits outside the scaffold and is drawn over the whole screen. Dismissing it and
    // pressing cancel both just clear the flag.
    if (confirmDeleteFinished) {
        // The flag is cleared before the player is asked to delete, so the dialog closes at once
        // and cannot be confirmed twice while the deletion runs.
        AlertDialog(
            onDismissRequest = { confirmDeleteFinished = false },
            text = { Text(stringResource("player_book_finished_delete_download_confirmation")) },
            confirmButton = {
                TextButton(onClick = {
                    confirmDeleteFinished = false
                    playerViewModel.deleteFinishedDownload { result ->
                        val message = result.exceptionOrNull()?.let { UserErrors.message(it) }
                            ?: getString("settings_finished_download_deleted")
                        // The counter is raised on success and on failure alike, so the button
                        // reflects the book's current state either way. The snackbar is launched
                        // in the screen's coroutine scope because showSnackbar suspends until the
                        // snackbar is dismissed, and that scope is cancelled when the screen
                        // leaves composition.
                        finishedDownloadRefresh++
                        scope.launch { snackbarHostState.showSnackbar(message) }
                    }
                }) { Text(stringResource("delete")) }
            },
            dismissButton = { TextButton(onClick = { confirmDeleteFinished = false }) { Text(stringResource("cancel")) } },
        )
    }
}
