/*
 * Shows one gallery skin and the actions on it. Details load when skinId first arrives or changes.
 * Until they load, the body is a spinner, or the error text if loading failed. Local install state
 * picks the action row: a spinner with progress text while installing, an install button when not
 * installed, and apply, local delete and fork-in-editor once installed. Four dialogs (local
 * delete, gallery delete, metadata edit, fork) are composed outside the scaffold, each while its
 * flag is set, and the edit dialog also needs loaded details. All network and install work runs in
 * coroutines from the screen's scope and reports through one snackbar host.
 */
package com.draroren.librarian.ui.screens.skins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.data.repository.SkinRepository
import com.draroren.librarian.domain.player2.GallerySkin
import com.draroren.librarian.domain.player2.SkinManager
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.UserErrors
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * One gallery skin: its details, install (download, install, activate), apply, rate, fork and
 * delete; [onNavigateToSkin] opens the skin it was forked from.
 */
@Composable
fun SkinDetailScreen(
    skinId: String,
    onBack: () -> Unit,
    onNavigateToSkin: (String) -> Unit,
    onForkInEditor: (String) -> Unit,
) {
    val repository = koinInject<SkinRepository>()
    val skinManager = koinInject<SkinManager>()
    val settingsManager = koinInject<SettingsManager>()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Null until the details load. Set again after a successful rating, and replaced by the
    // server's reply after a successful edit.
    val skin = remember { mutableStateOf<GallerySkin?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Decides which action buttons appear. It is false when the install check fails.
    val isInstalled = remember { mutableStateOf(false) }
    val isInstalling = remember { mutableStateOf(false) }
    // Text shown next to the spinner while an install runs.
    val installProgress = remember { mutableStateOf("") }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val showForkDialog = remember { mutableStateOf(false) }
    // Seeded with the skin's name when the details load. It is held at screen level, so typed
    // changes survive closing and reopening the fork dialog.
    val forkName = remember { mutableStateOf("") }
    val forkDescription = remember { mutableStateOf("") }
    val showGalleryDeleteDialog = remember { mutableStateOf(false) }
    val showEditDialog = remember { mutableStateOf(false) }

    val strInstalled = stringResource("skin_detail_applied")
    val strInstallFailed = stringResource("skin_detail_install_failed")
    val strDownloadFailed = stringResource("skin_detail_download_failed")
    val strDeleted = stringResource("skin_detail_deleted")
    val strDeleteFailed = stringResource("skin_detail_delete_failed")
    val strForked = stringResource("skin_detail_forked")
    val strForkFailed = stringResource("skin_detail_fork_failed")
    val strRated = stringResource("skin_detail_rated")
    val strSaved = stringResource("skin_detail_saved")

    // Reruns whenever skinId changes. If the call fails, skin stays null, which keeps the loading
    // box and shows the UserErrors message instead of the spinner. The install check runs after
    // the details call whatever that call's result was.
    LaunchedEffect(skinId) {
        repository.getSkinDetails(skinId)
            .onSuccess { skin.value = it; forkName.value = it.name }
            .onFailure { error.value = UserErrors.message(it) }
        isInstalled.value = repository.isSkinInstalled(skinId).getOrDefault(false)
    }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(skin.value?.name ?: stringResource("skin_detail_title")) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("back"))
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        val current = skin.value
        if (current == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                error.value?.let { Text(it) } ?: CircularProgressIndicator()
            }
            // This leaves only the content lambda. The dialogs below are still composed.
            return@LibrarianScaffold
        }
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(current.name, style = MaterialTheme.typography.headlineSmall)
            current.author?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
            // For version 2.0, 120 downloads and rating 3.96 from 25 ratings, this reads "v2.0 ·
            // 120 ↓ · ★ 4.0 (25)". The decimal separator follows the default locale.
            Text("v${current.version} · ${current.downloadCount} ↓ · ★ ${"%.1f".format(current.rating)} (${current.ratingCount})")
            current.description?.let { Text(it) }
            current.forkedFrom?.let { source ->
                TextButton(onClick = { onNavigateToSkin(source) }) { Text(stringResource("skin_detail_forked_from")) }
            }
            // One button per star count from 1 to 5. Star n is filled when n <= rating + 0.5,
            // which rounds halves up: rating 3.4 fills three stars and 3.5 fills four. A tap sends
            // that count. On success the details are fetched again so the shown rating updates. If
            // that refetch fails, the old details stay and the success snackbar still shows.
            Row(verticalAlignment = Alignment.CenterVertically) {
                (1..5).forEach { stars ->
                    IconButton(onClick = {
                        scope.launch {
                            repository.rateSkin(skinId, stars)
                                .onSuccess {
                                    repository.getSkinDetails(skinId).onSuccess { skin.value = it }
                                    snackbarHostState.showSnackbar(strRated)
                                }
                                .onFailure { snackbarHostState.showSnackbar(UserErrors.message(it)) }
                        }
                    }) {
                        Icon(
                            if (stars <= current.rating + 0.5) Icons.Default.Star else Icons.Default.StarBorder,
                            contentDescription = "$stars",
                        )
                    }
                }
            }
            if (isInstalling.value) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator()
                    Text(installProgress.value)
                }
            } else if (!isInstalled.value) {
                Button(onClick = {
                    scope.launch {
                        // The installer receives isInstalling, installProgress and isInstalled,
                        // the holders this branch reads, plus the scope and both failure messages.
                        SkinInstaller(
                            repository, current, isInstalling, installProgress, skinManager, settingsManager,
                            scope, isInstalled, snackbarHostState, strInstallFailed, strDownloadFailed,
                        ).run()
                    }
                }) { Text(stringResource("skin_detail_install")) }
            } else {
                Button(onClick = {
                    scope.launch {
                        // Apply works from the details already loaded and reports through
                        // strInstalled or strInstallFailed.
                        installSkin(skinManager, current, settingsManager, snackbarHostState, strInstalled, strInstallFailed)
                    }
                }) { Text(stringResource("apply")) }
                OutlinedButton(onClick = { showDeleteDialog.value = true }) { Text(stringResource("delete")) }
                // The editor forks the installed copy into a new local skin.
                OutlinedButton(onClick = { onForkInEditor(skinId) }) { Text(stringResource("skin_detail_fork_this_skin")) }
            }
            // Forking on the server is offered whether or not the skin is installed.
            OutlinedButton(onClick = { showForkDialog.value = true }) { Text(stringResource("skin_detail_fork")) }
            // The gallery marks the signed-in owner's skins as editable and deletable.
            if (current.canEdit) {
                OutlinedButton(onClick = { showEditDialog.value = true }) { Text(stringResource("skin_detail_edit")) }
            }
            if (current.canDelete) {
                OutlinedButton(onClick = { showGalleryDeleteDialog.value = true }) {
                    Text(stringResource("skin_detail_delete_from_server"))
                }
            }
        }
    }

    if (showDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            text = { Text(stringResource("skin_detail_delete_confirm")) },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The confirm handler does not close the dialog itself. showDeleteDialog
                        // is passed in, together with isInstalled and onBack.
                        deleteSkinAndNavigateBack(
                            repository, skinId, showDeleteDialog, snackbarHostState, strDeleted, onBack,
                            isInstalled, strDeleteFailed,
                        )
                    }
                }) { Text(stringResource("delete")) }
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog.value = false }) { Text(stringResource("cancel")) } },
        )
    }

    // Unlike the local delete, this dialog closes before the request starts. showSnackbar suspends
    // until the snackbar is dismissed, so onBack runs only after the success message has gone. On
    // failure the screen stays, and the message is strDeleteFailed, a colon, then the error text.
    if (showGalleryDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = { showGalleryDeleteDialog.value = false },
            text = { Text(stringResource("skin_detail_delete_from_server_confirm")) },
            confirmButton = {
                TextButton(onClick = {
                    showGalleryDeleteDialog.value = false
                    scope.launch {
                        repository.deleteSkinFromServer(skinId)
                            .onSuccess { snackbarHostState.showSnackbar(strDeleted); onBack() }
                            .onFailure { snackbarHostState.showSnackbar(strDeleteFailed + ": " + UserErrors.message(it)) }
                    }
                }) { Text(stringResource("delete")) }
            },
            dismissButton = { TextButton(onClick = { showGalleryDeleteDialog.value = false }) { Text(stringResource("cancel")) } },
        )
    }

    val editing = skin.value
    if (showEditDialog.value && editing != null) {
        // These fields are remembered inside this branch, so each opening starts from the loaded
        // name, the description (empty when null) and the visibility. Closing the dialog discards
        // unsaved edits.
        val name = remember { mutableStateOf(editing.name) }
        val description = remember { mutableStateOf(editing.description.orEmpty()) }
        val isPublic = remember { mutableStateOf(editing.isPublic) }
        AlertDialog(
            onDismissRequest = { showEditDialog.value = false },
            title = { Text(stringResource("skin_detail_edit")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(name.value, { name.value = it }, label = { Text(stringResource("skin_editor_name")) })
                    OutlinedTextField(description.value, { description.value = it }, label = { Text(stringResource("skin_editor_description")) })
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Switch(isPublic.value, { isPublic.value = it })
                        Text(stringResource("skin_detail_public"), Modifier.padding(start = 8.dp))
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showEditDialog.value = false
                    scope.launch {
                        // Name and description are trimmed before sending. On success the skin the
                        // server returns replaces the shown details.
                        repository.updateSkinMetadata(skinId, name.value.trim(), description.value.trim(), isPublic.value)
                            .onSuccess { skin.value = it; snackbarHostState.showSnackbar(strSaved) }
                            .onFailure { snackbarHostState.showSnackbar(UserErrors.message(it)) }
                    }
                }) { Text(stringResource("save")) }
            },
            dismissButton = { TextButton(onClick = { showEditDialog.value = false }) { Text(stringResource("cancel")) } },
        )
    }

    if (showForkDialog.value) {
        AlertDialog(
            onDismissRequest = { showForkDialog.value = false },
            title = { Text(stringResource("skin_detail_fork")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(forkName.value, { forkName.value = it }, label = { Text(stringResource("skin_detail_fork_name")) })
                    OutlinedTextField(
                        forkDescription.value,
                        { forkDescription.value = it },
                        label = { Text(stringResource("skin_detail_fork_description")) },
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The fork dialog is not closed here. SkinForker receives its flag and
                        // both text fields, which keep their values at screen level.
                        SkinForker(
                            repository, skinId, showForkDialog, forkName, forkDescription, snackbarHostState,
                            strForked, strForkFailed,
                        ).run()
                    }
                }) { Text(stringResource("skin_detail_fork")) }
            },
            dismissButton = { TextButton(onClick = { showForkDialog.value = false }) { Text(stringResource("cancel")) } },
        )
    }
}
