/*
 * Shows a web page in a scaffold so the user can pick a cover image for one book. The bottom bar
 * and the `PlatformWebView` share one `WebViewState`: the bar reads `canGoBack`, calls the back
 * and forward navigation, and asks the page for its largest image. A found URL is stored in
 * `pendingImageUrl`, which opens a confirmation dialog with a preview. Confirming looks up the
 * book by `bookId` in `LibraryViewModel`'s current state and passes it with the URL to
 * `downloadCoverFromUrl`. Success pops this screen off the stack; a missing image, a failed
 * download or an unknown book each show a snackbar.
 */
package com.draroren.librarian.ui.screens.coverbrowser

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.screens.library.LibraryViewModel
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.ui.webview.PlatformWebView
import com.draroren.librarian.ui.webview.WebViewState
import com.seiko.imageloader.rememberImagePainter
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * `bookId` is only resolved when the user confirms, by searching the view model's current book
 * list, so a book absent at that moment ends in the not-found snackbar rather than a download.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class, ExperimentalMaterial3Api::class)
@Composable
fun CoverBrowserScreen(
    bookId: Int,
    initialUrl: String,
    navController: NavController,
    libraryViewModel: LibraryViewModel = koinInject(),
) {
    // Snackbars are suspending calls, but they are triggered from plain callbacks (image search,
    // download completion, click handlers), so each one is launched in this composition-bound
    // scope.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Remembered so the same state object survives recomposition; without that the buttons would
    // drive a different state than the one the web view was given.
    val webViewState = remember { WebViewState() }
    // Set to true just before a download starts and cleared in its completion callback; while it
    // is true the Use button is replaced by a spinner, so no second pick can begin mid-download.
    var isDownloading by remember { mutableStateOf(false) }
    // Holds the image URL the user has tapped "Use" for; non-null drives the confirmation dialog.
    var pendingImageUrl by remember { mutableStateOf<String?>(null) }

    // Resolved during composition so the non-composable lambdas below can show these as plain
    // strings.
    val noSuitableImageMessage = stringResource("cover_browser_no_suitable_image")
    val downloadFailedMessage = stringResource("cover_browser_download_failed")
    val bookNotFoundMessage = stringResource("cover_browser_book_not_found")

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, stringResource("back"))
                    }
                },
            )
        },
        bottomBar = {
            Surface(tonalElevation = 3.dp) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Enabled only while the web view reports back history, so tapping it on the
                    // first page is not possible.
                    IconButton(
                        onClick = { webViewState.goBack() },
                        enabled = webViewState.canGoBack,
                    ) {
                        Icon(Icons.AutoMirrored.Default.ArrowBack, stringResource("cover_browser_go_back"))
                    }
                    IconButton(
                        onClick = { webViewState.goForward() },
                    ) {
                        Icon(Icons.AutoMirrored.Default.ArrowForward, stringResource("cover_browser_go_forward"))
                    }
                    // The weighted spacer takes all free width, pushing the Use control to the far
                    // end of the row.
                    Spacer(Modifier.weight(1f))
                    // Use button: find the largest image on the page and ask for confirmation.
                    if (isDownloading) {
                        CircularProgressIndicator(modifier = Modifier.size(32.dp))
                    } else {
                        // `findLargestImage` answers through a callback: a non-null URL is stored
                        // and opens the dialog, while null leaves the dialog closed and reports
                        // that no suitable image was found.
                        Button(onClick = {
                            webViewState.findLargestImage { url ->
                                if (url != null) {
                                    pendingImageUrl = url
                                } else {
                                    scope.launch { snackbarHostState.showSnackbar(noSuitableImageMessage) }
                                }
                            }
                        }) {
                            Text(stringResource("cover_browser_use_button"))
                        }
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { paddingValues ->
        PlatformWebView(
            initialUrl = initialUrl,
            state = webViewState,
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
        )
    }

    // Confirmation dialog shown after the user taps "Use".
    pendingImageUrl?.let { imageUrl ->
        AlertDialog(
            onDismissRequest = { pendingImageUrl = null },
            confirmButton = {
                TextButton(onClick = {
                    // Look up the book from LibraryViewModel.
                    val book = libraryViewModel.uiState.value.books.find { it.id == bookId }
                    if (book != null) {
                        // Both updates happen before the download is started, so the dialog closes
                        // and the spinner appears at once, and the confirm button cannot fire
                        // twice for one pick.
                        isDownloading = true
                        pendingImageUrl = null
                        // The result arrives in a callback; it is handled inside `scope.launch`
                        // because showing the failure snackbar suspends, and success leaves the
                        // screen by popping back.
                        libraryViewModel.downloadCoverFromUrl(book, imageUrl) { success ->
                            scope.launch {
                                isDownloading = false
                                if (success) {
                                    navController.popBackStack()
                                } else {
                                    snackbarHostState.showSnackbar(downloadFailedMessage)
                                }
                            }
                        }
                    } else {
                        // With no matching book the dialog is closed and nothing is downloaded;
                        // only the snackbar reports it.
                        pendingImageUrl = null
                        scope.launch { snackbarHostState.showSnackbar(bookNotFoundMessage) }
                    }
                }) {
                    Text(stringResource("confirm"))
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingImageUrl = null }) {
                    Text(stringResource("cancel"))
                }
            },
            title = { Text(stringResource("cover_browser_confirm_title")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The image loader fetches the chosen URL for a preview, fitted inside a
                    // full-width box 180dp tall so any aspect ratio stays whole.
                    Image(
                        painter = rememberImagePainter(imageUrl),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(180.dp),
                        contentScale = ContentScale.Fit,
                    )
                    // The raw URL sits under the preview, so the user can see where the image
                    // comes from; it is cut to two lines with an ellipsis.
                    Text(
                        text = imageUrl,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            },
        )
    }
}

@Preview
@Composable
private fun CoverBrowserScreenPreview() {
    MaterialTheme {
    }
}
