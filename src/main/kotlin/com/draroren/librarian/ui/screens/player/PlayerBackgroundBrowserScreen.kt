/*
 * Lets the user pick a player background in one of three ways: a web image search in an embedded
 * WebView, an image file from the device, or clearing the override. For the web path, the page's
 * largest image URL goes back to the previous screen through its savedStateHandle under
 * "playerBackgroundImage". That screen decides what to do with it. The file path instead saves the
 * background itself through usePickedPlayerBackground, which writes the override to settings.
 * Import failures travel through the importError state, which a LaunchedEffect shows as a snackbar
 * and then clears.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.FormatColorReset
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.player2.SkinStorage
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.filepicker.createFilePicker
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.ui.webview.PlatformWebView
import com.draroren.librarian.ui.webview.WebViewState
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

@Composable
fun PlayerBackgroundBrowserScreen(navController: NavController) {
    // The same remembered state object is handed to PlatformWebView and read by the bottom-bar
    // buttons, so back, forward and confirm act on the page that is showing.
    val webViewState = remember { WebViewState() }
    val settingsManager: SettingsManager = koinInject()
    val skinStorage: SkinStorage = koinInject()
    val scope = rememberCoroutineScope()
    val filePicker = createFilePicker()
    // A non-null value is a pending error message. Only usePickedPlayerBackground sets it.
    val importError = remember { mutableStateOf<String?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }

    // The effect is keyed on the message. showSnackbar suspends until the snackbar closes, so the
    // reset to null runs afterwards. That reset lets an identical later message show again. A new
    // message before then restarts the effect and replaces the one on screen.
    LaunchedEffect(importError.value) {
        importError.value?.let { snackbarHostState.showSnackbar(it); importError.value = null }
    }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("player_background_browser_title")) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    // A local image: copied into the app's backgrounds folder and set as the player background.
                    IconButton(onClick = {
                        filePicker.openFilePicker(arrayOf("image/*")) { uri, bytes ->
                            scope.launch {
                                // The screen is popped only when the image was stored and applied.
                                // On failure it stays open, so the snackbar with the reason can be
                                // seen.
                                if (usePickedPlayerBackground(uri, bytes, skinStorage, settingsManager, importError)) {
                                    navController.popBackStack()
                                }
                            }
                        }
                    }) { Icon(Icons.Default.AddPhotoAlternate, contentDescription = stringResource("player_background_files")) }
                    IconButton(onClick = { scope.launch { settingsManager.updatePlayerBackgroundOverride(null) } }) {
                        // The button above passes null, which removes the override; the content
                        // description names the skin default. Unlike the file import, it leaves
                        // this screen open.
                        Icon(Icons.Default.FormatColorReset, contentDescription = stringResource("player_background_skin_default"))
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        bottomBar = {
            Surface(tonalElevation = 3.dp) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // WebView navigation buttons
                    IconButton(
                        onClick = { webViewState.goBack() },
                        enabled = webViewState.canGoBack,
                    ) {
                        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                    IconButton(
                        onClick = { webViewState.goForward() },
                    ) {
                        Icon(imageVector = Icons.Default.ArrowForward, contentDescription = "Forward")
                    }
                    // The weighted spacer takes up the free width, so the confirm button sits at
                    // the far end of the row.
                    Spacer(modifier = Modifier.weight(1f))
                    // Select button
                    Button(
                        onClick = {
                            // Ask the page for its largest image
                            webViewState.findLargestImage { imageUrl ->
                                if (imageUrl != null) {
                                    // Send the found URL back to the previous screen
                                    navController.previousBackStackEntry
                                        ?.savedStateHandle
                                        ?.set("playerBackgroundImage", imageUrl)
                                    // The value is set on the previous entry before popping, so it
                                    // is already there when that screen comes back. A null URL
                                    // from the page does nothing, and the user stays here without
                                    // a message.
                                    navController.popBackStack()
                                }
                            }
                        },
                    ) {
                        Text(stringResource("confirm"))
                    }
                }
            }
        }
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            Text(
                text = stringResource("player_background_browser_help"),
                modifier = Modifier.padding(12.dp),
                style = MaterialTheme.typography.bodySmall,
            )
            // The page starts on a web image search for "abstract background". From there the user
            // can browse anywhere.
            PlatformWebView(
                initialUrl = "https://www.google.com/search?tbm=isch&q=abstract+background",
                state = webViewState,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * A picked local image: copied into the app's backgrounds folder and set as the player background.
 * False when the copy failed ([importError] then says why).
 */
internal suspend fun usePickedPlayerBackground(
    uri: String,
    bytes: ByteArray,
    skinStorage: SkinStorage,
    settingsManager: SettingsManager,
    importError: MutableState<String?>,
): Boolean {
    // Here the fields object serves only to carry results out of the import. It starts in "image"
    // mode so that the override built from it is an image background.
    val fields = BackgroundEditorFields(initialMode = "image")
    // The storage's save method is passed as the step that writes the bytes. The uri goes along
    // with it, and importError gets any failure message.
    importBackgroundImage(uri, skinStorage::savePlayerBackgroundImage, bytes, fields, importError)
    // A blank image field after the import means nothing was stored. In that case the settings are
    // left unchanged.
    if (fields.image.isBlank()) return false
    // Converting the fields turns the stored image into the override that replaces the skin's own
    // background.
    settingsManager.updatePlayerBackgroundOverride(fields.toPlayerBackgroundOverride())
    return true
}
