/*
 * Lists shared colour themes from BookApi, chosen by a search query or by the popular or recent
 * tab, and lets the user rate, install or upload them. A LaunchedEffect keyed on tab and query
 * refetches whenever either changes and writes the result into local state, which picks a loading,
 * error or list view. Install hands a gallery theme's name and colours to ThemeManager as a custom
 * theme. Upload offers the installed themes flagged custom and sends the chosen one to BookApi.
 * Every network or manager call runs in the composition's coroutine scope and reports its outcome
 * in a snackbar.
 */
package com.draroren.librarian.ui.screens.themes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.domain.player2.GalleryTheme
import com.draroren.librarian.domain.player2.ThemeColors
import com.draroren.librarian.domain.player2.ThemeManager
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.UserErrors
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** Shared colour themes: popular, recent or searched; install, rate, and upload one's own. */
@Composable
fun ThemeGalleryScreen(navController: NavController) {
    val bookApi = koinInject<BookApi>()
    val themeManager = koinInject<ThemeManager>()
    // Starts as an empty list until the ThemeManager flow emits, so the upload dialog can show no
    // custom themes for a moment.
    val installedThemes by themeManager.installedThemes.collectAsState(emptyList())
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Holds "popular" or "recent" as plain strings; the effect below sends any value other than
    // "recent" to the popular request.
    var tab by remember { mutableStateOf("popular") }
    var query by remember { mutableStateOf("") }
    var themes by remember { mutableStateOf<List<GalleryTheme>>(emptyList()) }
    // Starts true so the first frame shows the spinner before the first fetch returns.
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var showUpload by remember { mutableStateOf(false) }

    // Resolved here during composition so the coroutine callbacks below can show these messages
    // without calling stringResource themselves.
    val strInstalled = stringResource("theme_gallery_installed")
    val strRated = stringResource("theme_gallery_rated")
    val strUploaded = stringResource("theme_gallery_uploaded")

    // Each change of tab or query cancels the running fetch and starts a new one, so every
    // keystroke in the search field restarts the request.
    LaunchedEffect(tab, query) {
        isLoading = true
        val result = when {
            // A non-blank query overrides the tab, so while searching the chips have no effect on
            // the results; the query is trimmed, so "  dark " searches "dark".
            query.isNotBlank() -> bookApi.searchThemes(query.trim())
            tab == "recent" -> bookApi.getRecentThemes()
            else -> bookApi.getPopularThemes()
        }
        // A failure keeps the previous themes in state, but the error branch below hides them;
        // only a later success clears the error.
        result.onSuccess { themes = it.themes; error = null }.onFailure { error = UserErrors.message(it) }
        // Reset after either outcome; a run cancelled by a new key never gets here, but the new
        // run sets the flag again.
        isLoading = false
    }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("theme_gallery_title")) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("back"))
                    }
                },
                actions = {
                    IconButton(onClick = { showUpload = true }) {
                        // This only opens the dialog; the upload starts when a theme is picked
                        // there.
                        Icon(Icons.Default.CloudUpload, contentDescription = stringResource("theme_gallery_upload"))
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text(stringResource("theme_gallery_search")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(8.dp),
            )
            // Switching tabs leaves the query untouched, so the search stays in force until the
            // field is cleared.
            Row(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(tab == "popular", { tab = "popular" }, { Text(stringResource("theme_gallery_popular")) })
                FilterChip(tab == "recent", { tab = "recent" }, { Text(stringResource("theme_gallery_recent")) })
            }
            when {
                // Loading is checked first, so a stale error stays hidden while a refetch runs and
                // shows again if that refetch fails.
                isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                // orEmpty is needed because a delegated var cannot be smart-cast after the null
                // check.
                error != null -> Text(error.orEmpty(), Modifier.padding(16.dp))
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Items are keyed by theme id, so ids must be unique within a response;
                    // LazyColumn rejects duplicate keys.
                    items(themes, key = { it.id }) { theme ->
                        ListItem(
                            headlineContent = { Text(theme.name) },
                            supportingContent = {
                                Column {
                                    // listOfNotNull drops a null author, leaving only rating and
                                    // download count, such as "★ 4.0 · 120 ↓"; format uses the
                                    // default locale, so the decimal separator can be a comma.
                                    Text(listOfNotNull(theme.author, "★ ${"%.1f".format(theme.rating)}", "${theme.downloadCount} ↓").joinToString(" · "))
                                    ColorSwatches(theme.colors)
                                }
                            },
                            trailingContent = {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Every rating sends the fixed value 5; the result is reported
                                    // in a snackbar and the list is not refetched.
                                    IconButton(onClick = {
                                        scope.launch {
                                            bookApi.rateTheme(theme.id, 5)
                                                .onSuccess { snackbarHostState.showSnackbar(strRated) }
                                                .onFailure { snackbarHostState.showSnackbar(UserErrors.message(it)) }
                                        }
                                    }) { Icon(Icons.Default.Star, contentDescription = stringResource("theme_gallery_rate")) }
                                    // Installing creates a new custom theme from the gallery
                                    // entry's name and colours; what a second install of the same
                                    // theme does is up to createCustomTheme.
                                    TextButton(onClick = {
                                        scope.launch {
                                            themeManager.createCustomTheme(theme.name, theme.colors)
                                                .onSuccess { snackbarHostState.showSnackbar(strInstalled) }
                                                .onFailure { snackbarHostState.showSnackbar(UserErrors.message(it)) }
                                        }
                                    }) { Text(stringResource("theme_gallery_install")) }
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    if (showUpload) {
        // Recomputed on each recomposition while the dialog is open, so it follows later emissions
        // of installedThemes.
        val custom = installedThemes.filter { it.isCustom }
        AlertDialog(
            onDismissRequest = { showUpload = false },
            title = { Text(stringResource("theme_gallery_upload")) },
            text = {
                Column {
                    if (custom.isEmpty()) Text(stringResource("theme_gallery_no_custom_themes"))
                    custom.forEach { installed ->
                        Text(
                            installed.theme.themeName,
                            Modifier.fillMaxWidth().clickable {
                                // The dialog closes before the upload starts, so the upload's
                                // outcome is shown only in the snackbar.
                                showUpload = false
                                scope.launch {
                                    bookApi.uploadTheme(installed.theme)
                                        .onSuccess { snackbarHostState.showSnackbar(strUploaded) }
                                        .onFailure { snackbarHostState.showSnackbar(UserErrors.message(it)) }
                                }
                            }.padding(vertical = 10.dp),
                        )
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showUpload = false }) { Text(stringResource("close")) } },
        )
    }
}

/** Small dots showing a theme's main colours. */
@Composable
private fun ColorSwatches(colors: ThemeColors) {
    // Draws five dots in a fixed order: background, surface, primary, accent and text; each colour
    // string goes through parseColor.
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(top = 4.dp)) {
        listOf(colors.background, colors.surface, colors.primary, colors.accent, colors.text).forEach { hex ->
            Box(Modifier.size(16.dp).clip(CircleShape).background(parseColor(hex)))
        }
    }
}
