/*
 * The Audiobookshelf connection screen. Form fields are remembered MutableStates, prefilled from
 * any saved Audiobookshelf config, and passed by reference to suspend helpers that write their
 * results back into them. There are two ways in: username and password sign-in, or an API token
 * tested to load libraries for the picker dialog. The Connect button then runs
 * connectAudiobookshelf, which builds a config for BackendManager. A single isTesting flag
 * disables all three buttons while any of them runs, and testResult with testSuccess is the one
 * message line that each action writes to.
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.backend.AudiobookshelfConfig
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.backend.audiobookshelf.AbsLibrarySummary
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.UserErrors
import io.ktor.client.HttpClient
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** Saves the Audiobookshelf connection from the form; on success it says so and leaves the config and picker screens. */
internal suspend fun connectAudiobookshelf(
    backendManager: BackendManager,
    isTesting: MutableState<Boolean>,
    testResult: MutableState<String?>,
    serverUrl: MutableState<String>,
    apiToken: MutableState<String>,
    libraryId: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    navController: NavController,
    setTestSuccess: (Boolean) -> Unit,
) {
    // Marks busy and clears the old message before the call; isTesting is reset after both success
    // and failure.
    isTesting.value = true
    testResult.value = null
    // The URL and token are trimmed; the library id is sent as-is and may be empty when no library
    // was picked.
    val config = AudiobookshelfConfig(
        serverUrl = serverUrl.value.trim(),
        apiToken = apiToken.value.trim(),
        libraryId = libraryId.value,
    )
    // On success the message is set and a snackbar naming the backend is shown. showSnackbar
    // suspends until the snackbar is dismissed, so navigation waits for it. On failure the form
    // stays open with the error for another try.
    backendManager.connect(config).fold(
        onSuccess = {
            setTestSuccess(true)
            testResult.value = getString("config_connected_success")
            snackbarHostState.showSnackbar(getString("config_connected_snackbar", config.displayName))
            navController.navigateUp()
            navController.navigateUp()
        },
        onFailure = {
            setTestSuccess(false)
            testResult.value = UserErrors.message(it)
        },
    )
    isTesting.value = false
}

/** Audiobookshelf: server URL, then username/password (or an API token), a library, connect. */
@Composable
fun AudiobookshelfConfigScreen(
    navController: NavController,
    backendManager: BackendManager = koinInject(),
    httpClient: HttpClient = koinInject(),
) {
    // Null when nothing is saved for Audiobookshelf or the saved config is another type; in both
    // cases the fields start empty.
    val existing = rememberExistingBackendConfig(backendManager, BackendType.AUDIOBOOKSHELF) as? AudiobookshelfConfig
    // Keyed on existing, so the URL, token and library id reset to the saved values if that config
    // changes; the other fields are not reset.
    val serverUrl = remember(existing) { mutableStateOf(existing?.serverUrl ?: "") }
    val apiToken = remember(existing) { mutableStateOf(existing?.apiToken ?: "") }
    val libraryId = remember(existing) { mutableStateOf(existing?.libraryId ?: "") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val libraries = remember { mutableStateOf<List<AbsLibrarySummary>>(emptyList()) }
    val showLibraryPicker = remember { mutableStateOf(false) }
    val isTesting = remember { mutableStateOf(false) }
    val testResult = remember { mutableStateOf<String?>(null) }
    val testSuccess = remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Resolved here during composition and handed to the sign-in coroutine as plain text.
    val signedInText = stringResource("config_abs_signed_in")

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("config_connect_backend_fmt", "Audiobookshelf")) },
                navigationIcon = {
                    IconButton(onClick = { navController.navigateUp() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource("back"))
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (existing != null) UpdatingExistingConnectionBanner()
            BackendMarketingCard(BackendType.AUDIOBOOKSHELF)
            OutlinedTextField(
                value = serverUrl.value,
                onValueChange = { serverUrl.value = it; testResult.value = null },
                label = { Text(stringResource("config_server_url")) },
                placeholder = { Text("http://192.168.1.5:13378") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(username.value, { username.value = it }, label = { Text(stringResource("auth_username")) },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            // Password characters are masked on screen.
            OutlinedTextField(password.value, { password.value = it }, label = { Text(stringResource("auth_password")) },
                singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // The helper is given the apiToken and testSuccess states as well as the
                        // credentials, so sign-in can write to them.
                        passwordLoginAction(httpClient, isTesting, testResult, serverUrl, username, password, signedInText, apiToken, testSuccess)
                    }
                },
                enabled = serverUrl.value.startsWith("http") && username.value.isNotBlank() && !isTesting.value,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource("auth_sign_in")) }
            HorizontalDivider()
            OutlinedTextField(apiToken.value, { apiToken.value = it; testResult.value = null },
                label = { Text(stringResource("config_abs_api_token")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // The two callbacks let the test open the library picker and set the
                        // message colour.
                        testAudiobookshelfConnection(httpClient, isTesting, serverUrl, apiToken, libraries, testResult,
                            { showLibraryPicker.value = it }, { testSuccess.value = it })
                    }
                },
                enabled = serverUrl.value.startsWith("http") && apiToken.value.isNotBlank() && !isTesting.value,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource("config_abs_choose_library")) }
            // Shows the chosen library's name, or its id when the name is blank, only if it is in
            // the list loaded this session; a saved id shows nothing until libraries are loaded
            // again.
            libraries.value.firstOrNull { it.id == libraryId.value }?.let { Text(it.name.ifBlank { it.id }) }
            testResult.value?.let {
                Text(it, color = if (testSuccess.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
            }
            // Connect needs only a URL and a token; picking a library is not required.
            Button(
                onClick = {
                    scope.launch {
                        connectAudiobookshelf(backendManager, isTesting, testResult, serverUrl, apiToken, libraryId,
                            snackbarHostState, navController) { testSuccess.value = it }
                    }
                },
                enabled = serverUrl.value.startsWith("http") && apiToken.value.isNotBlank() && !isTesting.value,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The spinner replaces the label while any of the three actions runs.
                if (isTesting.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else Text(stringResource("config_connect"))
            }
        }
    }
    // Opened by the library test; choices are listed by name, or id when the name is blank.
    if (showLibraryPicker.value) {
        // A choice is looked up by index with getOrNull, so an index outside the current list only
        // closes the dialog; dismissing leaves libraryId unchanged.
        ChoiceListDialog(
            title = stringResource("config_abs_choose_library"),
            options = libraries.value.map { it.name.ifBlank { it.id } },
            emptyText = stringResource("config_abs_no_libraries"),
            onDismiss = { showLibraryPicker.value = false },
            onSelect = { index ->
                libraries.value.getOrNull(index)?.let { libraryId.value = it.id }
                showLibraryPicker.value = false
            },
        )
    }
}
