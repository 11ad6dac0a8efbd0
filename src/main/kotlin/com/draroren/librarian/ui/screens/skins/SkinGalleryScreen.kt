/*
 * Fetches public gallery skins from SkinRepository and shows them as a searchable list that can be
 * sorted two ways. The sort key and the search text are local Compose state. Each change to either
 * restarts a LaunchedEffect, which cancels any fetch still running and calls browseSkins again, so
 * every keystroke starts a new request. The outcome sets the loading, error or list state, and one
 * of those three views is drawn below the search field and chips.
 */
package com.draroren.librarian.ui.screens.skins

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.data.repository.SkinRepository
import com.draroren.librarian.domain.player2.GallerySkin
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.UserErrors
import org.koin.compose.koinInject

/** Public skins of the gallery, sorted or searched; a skin opens its detail page. */
@Composable
fun SkinGalleryScreen(navController: NavController) {
    // The repository comes from Koin rather than a parameter, so callers only need to supply the
    // NavController.
    val repository = koinInject<SkinRepository>()
    // Only "popular" and "recent" are produced by the chips below, and the same words build their
    // label keys, so a new sort option needs both a chip entry and a string resource.
    var sortBy by remember { mutableStateOf("popular") }
    // Kept exactly as typed so the text field shows what the user entered; trimming happens only
    // when the request is made.
    var query by remember { mutableStateOf("") }
    var skins by remember { mutableStateOf<List<GallerySkin>>(emptyList()) }
    // Starts true so the spinner covers the first fetch instead of briefly showing an empty list.
    var isLoading by remember { mutableStateOf(true) }
    // Null means no error. It is set only on failure and cleared only on success, so a later
    // successful search removes an earlier message.
    var error by remember { mutableStateOf<String?>(null) }
    // The lambda passes its string straight to Screen.skinDetail to build the detail route.
    val onSkinClick: (String) -> Unit = { navController.navigate(Screen.skinDetail(it)) }

    // Both values are keys, so changing the sort or the query cancels the running effect before
    // the new one starts.
    LaunchedEffect(sortBy, query) {
        isLoading = true
        // Whitespace-only input becomes null, so "   " browses without a filter, and " dark " is
        // sent as "dark".
        repository.browseSkins(sortBy = sortBy, query = query.trim().ifBlank { null })
            .onSuccess { skins = it.skins; error = null }
            .onFailure { error = UserErrors.message(it) }
        // This line is reached after either outcome, so the spinner never stays up after a
        // finished request.
        isLoading = false
    }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("skin_gallery_title")) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("back"))
                    }
                },
                actions = {
                    IconButton(onClick = { navController.navigate(Screen.MySkins.route) }) {
                        Icon(Icons.Default.Folder, contentDescription = stringResource("my_skins_title"))
                    }
                    IconButton(onClick = { navController.navigate(Screen.SkinEditor.starter()) }) {
                        Icon(Icons.Default.Add, contentDescription = stringResource("skin_gallery_create"))
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Every edit writes query, which restarts the fetch effect above.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text(stringResource("skin_gallery_search")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(8.dp),
            )
            Row(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chip whose value equals sortBy is shown as selected, and tapping a chip
                // replaces sortBy, which triggers a refetch.
                listOf("popular", "recent").forEach { sort ->
                    FilterChip(sortBy == sort, { sortBy = sort }, { Text(stringResource("skin_gallery_sort_$sort")) })
                }
            }
            when {
                // Loading is checked first, so a new search hides the previous list until it
                // resolves.
                isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                // error is a delegated var, so Kotlin cannot smart-cast it after the null check,
                // and orEmpty() supplies the String that Text needs.
                error != null -> Text(error.orEmpty(), Modifier.padding(16.dp))
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Skins are keyed by id, so ids must be unique within one result, since
                    // LazyColumn rejects duplicate keys. The supporting line drops a null author,
                    // so a skin without one with rating 4.27 and 120 downloads reads "★ 4.3 · 120
                    // ↓". The decimal separator follows the default locale.
                    items(skins, key = { it.id }) { skin ->
                        ListItem(
                            headlineContent = { Text(skin.name) },
                            supportingContent = {
                                Text(listOfNotNull(skin.author, "★ ${"%.1f".format(skin.rating)}", "${skin.downloadCount} ↓").joinToString(" · "))
                            },
                            modifier = Modifier.fillMaxWidth().clickable(onClick = SkinClickAction(onSkinClick, skin)),
                        )
                    }
                }
            }
        }
    }
}
