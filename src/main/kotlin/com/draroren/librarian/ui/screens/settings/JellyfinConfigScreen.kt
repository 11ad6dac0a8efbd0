/*
 * Compose screen that builds a Jellyfin connection and hands it to BackendManager. The form is
 * seeded from any stored Jellyfin config. The user signs in with a username and password to get an
 * access token and user id, then picks a library, and finally Connect passes the assembled
 * JellyfinConfig to BackendManager.connect. All values live in remembered Compose state shared by
 * three buttons that each launch a coroutine. Each button is enabled only once the state it reads
 * is filled in, which enforces the order: token and user id, then library, then connect. The
 * password never enters the config and is cleared after every sign-in attempt.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.backend.JellyfinConfig
import com.draroren.librarian.domain.backend.jellyfin.JellyfinBackend
import com.draroren.librarian.domain.backend.jellyfin.JellyfinLibrary
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.ui.util.stringResource
import io.ktor.client.HttpClient
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

@Composable
fun JellyfinConfigScreen(
    navController: NavController,
    backendManager: BackendManager = koinInject(),
    httpClient: HttpClient = koinInject(),
) {
    // Null when nothing is stored or the stored config is not a JellyfinConfig, so every field
    // below falls back to an empty string. The fields keyed on existing are re-seeded if that
    // value changes.
    val existing = rememberExistingBackendConfig(backendManager, BackendType.JELLYFIN) as? JellyfinConfig
    var serverUrl by remember(existing) { mutableStateOf(existing?.serverUrl ?: "") }
    var accessToken by remember(existing) { mutableStateOf(existing?.accessToken ?: "") }
    var userId by remember(existing) { mutableStateOf(existing?.userId ?: "") }
    // Username and password are not keyed on existing because neither is part of JellyfinConfig,
    // so a stored config cannot seed them.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var libraryId by remember(existing) { mutableStateOf(existing?.libraryId ?: "") }
    var libraryName by remember(existing) { mutableStateOf(existing?.libraryName ?: "") }
    // Holds the last fetched list so that the chooser dialog's selected index can be mapped back
    // to a library id.
    var libraries by remember { mutableStateOf<List<JellyfinLibrary>>(emptyList()) }
    var showLibraries by remember { mutableStateOf(false) }
    var isWorking by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Built fresh on each call, so it reflects the state at that moment, including a token written
    // just before the call. Every field is trimmed, and the password is not included.
    fun currentConfig() = JellyfinConfig(
        serverUrl = serverUrl.trim(),
        accessToken = accessToken.trim(),
        userId = userId.trim(),
        libraryId = libraryId.trim(),
        libraryName = libraryName.trim(),
    )

    // A single library is picked automatically; several open the chooser.
    fun selectLibrary(available: List<JellyfinLibrary>) {
        // With zero libraries, libraryId and libraryName are left as they were. A previously
        // chosen library stays selected, and only the notice is shown. With, say, three libraries,
        // the id stays unchanged until the user picks one in the dialog.
        libraries = available
        when (available.size) {
            0 -> {
                message = getString("config_jellyfin_library_empty")
            }
            1 -> {
                available.single().let { library ->
                    libraryId = library.id
                    libraryName = library.name
                    message = null
                }
            }
            else -> {
                showLibraries = true
                message = null
            }
        }
    }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("config_jellyfin_title")) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = stringResource("action_go_back"))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(stringResource("config_jellyfin_body"))
            if (existing != null) {
                UpdatingExistingConnectionBanner()
            }
            BackendMarketingCard(BackendType.JELLYFIN)
            OutlinedTextField(
                value = serverUrl,
                onValueChange = {
                    serverUrl = it
                    message = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource("config_jellyfin_server_url")) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true,
            )
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource("config_jellyfin_username")) },
                singleLine = true,
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource("config_jellyfin_password")) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            // Enabled only for a server URL starting with "http" (which also covers "https"), a
            // non-blank username and password, and no operation in progress.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // Clears any stale dialog, list and message before the request, so a
                        // failure cannot leave an old chooser open.
                        isWorking = true
                        message = null
                        showLibraries = false
                        libraries = emptyList()
                        runCatching {
                            // A throwaway backend with an empty token and user id, because these
                            // are what the login produces; only the trimmed server URL matters
                            // here.
                            val session = JellyfinBackend(
                                JellyfinConfig(
                                    serverUrl = serverUrl.trim(),
                                    accessToken = "",
                                    userId = "",
                                ),
                                httpClient,
                            ).loginWithPassword(username.trim(), password).getOrThrow()
                            // The session values are written to state before currentConfig is
                            // called, so the library request on the next line authenticates with
                            // the new token.
                            accessToken = session.accessToken
                            userId = session.userId
                            val available = JellyfinBackend(currentConfig(), httpClient).getLibraries().getOrThrow()
                            selectLibrary(available)
                        }.onFailure {
                            // Catches a failure from either the login or the library fetch. If
                            // only the fetch failed, the new token and user id are already kept.
                            message = it.message ?: getString("config_jellyfin_sign_in_failed")
                        }.also {
                            // Runs on success and on failure alike, so the typed password never
                            // outlives the attempt.
                            password = ""
                            isWorking = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = serverUrl.startsWith("http") && username.isNotBlank() && password.isNotBlank() && !isWorking,
            ) {
                Text(stringResource("config_jellyfin_connect_account"))
            }
            // Shows the currently selected library, whether it was restored from the stored config
            // or picked in this session.
            if (libraryName.isNotBlank()) {
                Text(libraryName)
            }
            // Needs only a token and user id, so with a stored config libraries can be reloaded
            // without signing in again.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        isWorking = true
                        message = null
                        showLibraries = false
                        libraries = emptyList()
                        runCatching {
                            val config = currentConfig()
                            // The library list goes through the same selection rules as after
                            // sign-in.
                            selectLibrary(JellyfinBackend(config, httpClient).getLibraries().getOrThrow())
                        }.onFailure {
                            message = it.message ?: getString("config_jellyfin_load_libraries_failed")
                        }.also {
                            isWorking = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = serverUrl.startsWith("http") && accessToken.isNotBlank() && userId.isNotBlank() && !isWorking,
            ) {
                Text(stringResource("config_jellyfin_load_libraries"))
            }
            if (showLibraries) {
                // Blank names are shown by their id. The map keeps the order of libraries, so the
                // dialog index points at the same entry, and getOrNull ignores an index outside
                // the list.
                ChoiceListDialog(
                    title = stringResource("config_jellyfin_choose_library"),
                    options = libraries.map { it.name.ifBlank { it.id } },
                    emptyText = stringResource("config_jellyfin_library_empty"),
                    onDismiss = { showLibraries = false },
                    onSelect = { index ->
                        libraries.getOrNull(index)?.let { library ->
                            libraryId = library.id
                            libraryName = library.name
                        }
                        showLibraries = false
                    },
                )
            }
            // Shows the last error, or the notice that no libraries were found.
            message?.let { Text(it) }
            // Connect additionally requires a chosen libraryId, so it stays disabled until a
            // library has been picked.
            Button(
                onClick = {
                    scope.launch {
                        isWorking = true
                        runCatching {
                            val config = currentConfig()
                            // getOrThrow turns a failed Result from connect into an exception, so
                            // the error reaches onFailure below.
                            backendManager.connect(config).getOrThrow()
                            // Leaves the screen only if the connection succeeded. On failure
                            // the form stays, showing the error.
                            navController.popBackStack()
                        }.onFailure {
                            message = it.message ?: getString("config_jellyfin_connection_failed")
                        }
                        // Reset outside runCatching so the buttons are re-enabled after both
                        // outcomes. After a successful connect the screen has already been popped.
                        isWorking = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = serverUrl.startsWith("http") && accessToken.isNotBlank() && userId.isNotBlank() && libraryId.isNotBlank() && !isWorking,
            ) {
                // isWorking is shared by all three operations, so the spinner also appears here
                // while signing in or loading libraries.
                if (isWorking) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text(stringResource("config_connect"))
                }
            }
        }
    }
}
