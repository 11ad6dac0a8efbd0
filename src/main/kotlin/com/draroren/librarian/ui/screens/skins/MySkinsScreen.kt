/*
 * Shows the user's skins on two tabs: the installed skins and the skins they own in the gallery.
 * Both lists load once when the screen enters composition. Each action (apply, delete, download,
 * sign in) runs in the screen's coroutine scope through a helper that gets the same state holders
 * the lists read, so any value a helper writes is what the screen shows next. The gallery tab
 * swaps its whole body for a spinner while isLoadingOwned is true. It shows sign-in fields above
 * the list only while the stored gallery token is blank.
 */
package com.draroren.librarian.ui.screens.skins

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.data.remote.GalleryApi
import com.draroren.librarian.data.repository.SkinRepository
import com.draroren.librarian.domain.player2.GallerySkin
import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.domain.player2.SkinManager
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.screens.skineditor.GallerySignInFields
import com.draroren.librarian.ui.screens.skineditor.submitGallery
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * The user's skins: the installed ones (edit in the skin editor, apply, delete) and the ones they
 * own in the gallery (open, download).
 */
@Composable
fun MySkinsScreen(
    onBack: () -> Unit,
    onSkinSelected: (String) -> Unit,
    onEditSkin: (String) -> Unit,
) {
    val repository = koinInject<SkinRepository>()
    val skinManager = koinInject<SkinManager>()
    val settingsManager = koinInject<SettingsManager>()
    val settings by settingsManager.settings.collectAsState()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Each holder is kept across recompositions by remember and is lost when the screen leaves
    // composition, so returning to the screen starts from empty lists again.
    val installedSkins = remember { mutableStateOf<List<InstalledSkin>>(emptyList()) }
    val activeSkinId = remember { mutableStateOf<String?>(null) }
    val ownedSkins = remember { mutableStateOf<List<GallerySkin>>(emptyList()) }
    val isLoadingOwned = remember { mutableStateOf(false) }
    // An empty string means there is no error to show. The gallery tab prints this text only when
    // it is non-empty.
    val errorOwned = remember { mutableStateOf("") }
    // 0 selects the installed tab and 1 the gallery tab. The two Tab click handlers are the only
    // writers, and they set only these two values.
    var tab by remember { mutableIntStateOf(0) }
    val galleryApi = koinInject<GalleryApi>()
    // The sign-in fields start in the "login" mode.
    val authMode = remember { mutableStateOf<String?>("login") }
    val accountName = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val authError = remember { mutableStateOf<String?>(null) }
    val signingIn = remember { mutableStateOf(false) }
    // One holder fills all four of submitGallery's string slots below. Nothing else on this screen
    // reads it.
    val unusedSubmission = remember { mutableStateOf("") }

    val strSkinApplied = stringResource("my_skins_applied")
    val strApplyFailed = stringResource("my_skins_apply_failed")
    val strSkinDeleted = stringResource("my_skins_deleted")
    val strDeleteFailed = stringResource("my_skins_delete_failed")
    val strDownloaded = stringResource("my_skins_downloaded")
    val strInstallFailed = stringResource("my_skins_install_failed")
    val strDownloadFailed = stringResource("my_skins_download_failed")
    val strInvalidDetails = stringResource("skin_editor_gallery_invalid_details")
    val strRateLimited = stringResource("skin_editor_gallery_rate_limited")
    val strUnavailable = stringResource("skin_editor_gallery_unavailable")

    // Keyed on Unit, this runs once each time the screen enters composition. The active id is
    // copied from settings at that moment and is not kept in sync. After that, only the apply and
    // delete helpers, which receive activeSkinId, change it. A failed installed-skins load leaves
    // the list empty.
    LaunchedEffect(Unit) {
        activeSkinId.value = settings.player2SkinId
        repository.getInstalledSkins().onSuccess { installedSkins.value = it }
        LoadOwnedSkinsAction(repository, isLoadingOwned, ownedSkins, errorOwned).invoke()
    }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("my_skins_title")) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("back"))
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            TabRow(selectedTabIndex = tab) {
                Tab(tab == 0, { tab = 0 }, text = { Text(stringResource("my_skins_installed")) })
                Tab(tab == 1, { tab = 1 }, text = { Text(stringResource("my_skins_published")) })
            }
            if (tab == 0) {
                val items = installedSkins.value
                // Tapping a row opens that skin in the editor. Apply and delete each launch their
                // own coroutine, so the click handler returns at once.
                val content = SkinItemContent(
                    items = items,
                    activeSkinId = activeSkinId.value.orEmpty(),
                    onSkinClick = onEditSkin,
                    onSetActive = { id ->
                        scope.launch {
                            applySkin(skinManager, id, settingsManager, snackbarHostState, strSkinApplied, strApplyFailed, activeSkinId)
                        }
                    },
                    onDelete = { id ->
                        scope.launch {
                            DeleteSkinAction(repository, id, snackbarHostState, strSkinDeleted, installedSkins, activeSkinId, strDeleteFailed).invoke()
                        }
                    },
                )
                LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by skin id, so ids must be unique within the list, because
                    // Compose rejects duplicate keys in a lazy list.
                    items(count = items.size, key = { items[it].id }, itemContent = content)
                }
            } else if (isLoadingOwned.value) {
                // While the owned skins load, this spinner replaces the error text, the sign-in
                // fields and the owned list.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else {
                if (errorOwned.value.isNotEmpty()) Text(errorOwned.value, Modifier.padding(16.dp))
                // The gallery lists a user's own skins only after the gallery sign-in.
                if (settings.galleryToken.isBlank()) {
                    Column(Modifier.padding(16.dp)) {
                        GallerySignInFields(authMode, accountName, email, password, authError)
                        // signingIn is set before the coroutine starts, so the button is disabled
                        // from the first tap and a second tap cannot start a parallel sign-in. The
                        // success callback ignores its four arguments. It re-enables the button,
                        // clears any earlier gallery error and starts a fresh load of the owned
                        // list.
                        Button(enabled = !signingIn.value, onClick = {
                            signingIn.value = true
                            scope.launch {
                                submitGallery(
                                    galleryApi::authenticate, accountName, authMode, email, password,
                                    { _, _, _, _ ->
                                        signingIn.value = false
                                        errorOwned.value = ""
                                        scope.launch { LoadOwnedSkinsAction(repository, isLoadingOwned, ownedSkins, errorOwned).invoke() }
                                    },
                                    unusedSubmission, unusedSubmission, unusedSubmission, unusedSubmission,
                                    strInvalidDetails, strRateLimited, strUnavailable, authError, signingIn,
                                )
                            }
                        }) { Text(stringResource("confirm")) }
                    }
                }
                // The owned list is drawn below the sign-in fields even when the token is blank.
                // In that case it holds whatever the last load produced.
                val items = ownedSkins.value
                val itemFunction = OwnedSkinItemFunction(
                    items = items,
                    onSkinClick = { onSkinSelected(it.id.toString()) },
                    onDownload = { skin ->
                        scope.launch {
                            // The gallery id is turned into a string with toString here and in
                            // onSkinSelected. installedSkins is passed along with the three
                            // messages the download helper may show.
                            DownloadSkinAction(repository, skin.id.toString(), snackbarHostState, strDownloaded, installedSkins, strInstallFailed, strDownloadFailed).invoke()
                        }
                    },
                )
                LazyColumn(Modifier.fillMaxSize()) {
                    // Keyed by gallery id. itemFunction receives the lazy item scope and the row
                    // index.
                    items(count = items.size, key = { items[it].id }) { i -> itemFunction(this, i) }
                }
            }
        }
    }
}

/** One installed skin: its name and author, a mark when active, apply and (unless active) delete buttons. */
@Composable
internal fun SkinListItem(
    skin: InstalledSkin,
    isActive: Boolean,
    onClick: () -> Unit,
    onSetActive: () -> Unit,
    onDelete: () -> Unit,
) {
    // A missing author leaves out the supporting line, and the check mark appears only on the
    // active skin. Apply is hidden for the active skin. Delete is hidden for the active skin and
    // for built-in skins, so neither can be removed from this list.
    ListItem(
        headlineContent = { Text(skin.manifest.skinName) },
        supportingContent = skin.manifest.author?.let { { Text(it) } },
        leadingContent = if (isActive) {
            { Icon(Icons.Default.CheckCircle, contentDescription = stringResource("my_skins_active")) }
        } else null,
        trailingContent = {
            Row {
                if (!isActive) TextButton(onClick = onSetActive) { Text(stringResource("apply")) }
                if (!skin.isBuiltIn && !isActive) {
                    IconButton(onClick = onDelete) {
                        Icon(Icons.Default.Delete, contentDescription = stringResource("delete"))
                    }
                }
            }
        },
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
    )
}

/** One of the user's gallery skins: name, version and downloads, with a download button. */
@Composable
internal fun OwnedSkinListItem(
    skin: GallerySkin,
    onClick: () -> Unit,
    onDownload: () -> Unit,
) {
    // For version 1.2 with 340 downloads, the supporting line reads "v1.2 · 340 ↓".
    ListItem(
        headlineContent = { Text(skin.name) },
        supportingContent = { Text("v${skin.version} · ${skin.downloadCount} ↓") },
        trailingContent = {
            IconButton(onClick = onDownload) {
                Icon(Icons.Default.Download, contentDescription = stringResource("my_skins_download"))
            }
        },
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
    )
}
