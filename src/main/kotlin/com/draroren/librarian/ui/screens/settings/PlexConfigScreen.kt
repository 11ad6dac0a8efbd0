/*
 * Runs Plex sign-in and connection setup as a chain of suspend helpers over MutableState holders
 * that the screen creates and passes by reference. The sign-in button calls startPlexPinFlow,
 * which creates a PIN on plex.tv and opens the dialog. A LaunchedEffect keyed on the PIN id and
 * the dialog flag then polls for the account token, lists the account's servers and selects one
 * automatically when exactly one exists. selectServer picks a connection address and loads its
 * library sections. connectPlex builds a PlexConfig from the URL, token and library key and hands
 * it to BackendManager.connect. Each helper sets its loading flag before its network call and
 * clears it afterwards, and the buttons read those flags to disable themselves.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.backend.PlexConfig
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.UserErrors
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.koin.compose.koinInject
import java.util.UUID

/** plex.tv, or the host set by the `librarian.plexTvBaseUrl` system property (e.g. a local stand-in). */
internal val plexTvBaseUrl: String
    get() = System.getProperty("librarian.plexTvBaseUrl")?.trimEnd('/') ?: "https://plex.tv"

/**
 * Sent as the X-Plex-Product header and also embedded in the auth URL, so both name the same
 * product.
 */
private const val PLEX_PRODUCT = "Librarian"
/**
 * ignoreUnknownKeys lets the extra fields in plex.tv replies pass. coerceInputValues turns a null
 * for a non-null field into its default; for example, a null code decodes as "".
 */
private val plexJson = Json { ignoreUnknownKeys = true; coerceInputValues = true }

/**
 * Every field has a default, so a sparse reply still decodes. An id of 0 is what the screen treats
 * as "no PIN yet", and authToken stays null until the user approves the sign-in.
 */
@Serializable
private data class PlexPin(val id: Long = 0, val code: String = "", val authToken: String? = null)

/** Where the user enters the PIN code to sign in to Plex. */
internal fun plexAuthUrl(clientIdentifier: String, code: String): String =
    "${plexTvBaseUrl.replace("://plex.tv", "://app.plex.tv")}/auth#?clientID=$clientIdentifier&code=$code&context%5Bdevice%5D%5Bproduct%5D=$PLEX_PRODUCT"

/**
 * Adds the shared plex.tv headers to a request. Accept asks for JSON, which plexJson then decodes.
 */
private fun io.ktor.client.request.HttpRequestBuilder.plexTvHeaders(clientIdentifier: String, token: String? = null) {
    header("Accept", "application/json")
    header("X-Plex-Product", PLEX_PRODUCT)
    // PIN creation and polling both pass the screen's clientIdentifier, so the PIN is created and
    // polled under the same identifier.
    header("X-Plex-Client-Identifier", clientIdentifier)
    // The token header is added only when a token is given; PIN calls send none.
    token?.let { header("X-Plex-Token", it) }
}

/** Starts the plex.tv PIN sign-in: creates a PIN and shows its code in the sign-in dialog. */
internal suspend fun startPlexPinFlow(
    httpClient: HttpClient,
    isAuthLoading: MutableState<Boolean>,
    authError: MutableState<String?>,
    clientIdentifier: String,
    authPinId: MutableState<Long>,
    authPinCode: MutableState<String>,
    showPlexAuthDialog: MutableState<Boolean>,
) {
    // Turns loading on and clears the old error before the request; the sign-in button stays
    // disabled while loading is on.
    isAuthLoading.value = true
    authError.value = null
    // Network and decoding failures both end in onFailure and become a user-facing message.
    runCatching {
        val text = httpClient.post("$plexTvBaseUrl/api/v2/pins") {
            parameter("strong", true)
            plexTvHeaders(clientIdentifier)
        }.bodyAsText()
        plexJson.decodeFromString<PlexPin>(text)
    }.onSuccess { pin ->
        authPinId.value = pin.id
        // The code is what the dialog shows and what goes into the browser sign-in URL.
        authPinCode.value = pin.code
        // Opening the dialog while the PIN id is non-zero is what starts the screen's polling
        // effect.
        showPlexAuthDialog.value = true
    }.onFailure { authError.value = UserErrors.message(it) }
    // Loading is switched off after both success and failure.
    isAuthLoading.value = false
}

/** Polls the PIN until plex.tv hands out the account token (null when none arrives before polling gives up). */
private suspend fun pollPlexPinToken(httpClient: HttpClient, clientIdentifier: String, pinId: Long): String? {
    // 150 tries with a 2000 ms delay after each means giving up after roughly 300 seconds plus
    // request time, and then returning null.
    repeat(150) {
        val pin = runCatching {
            plexJson.decodeFromString<PlexPin>(
                httpClient.get("$plexTvBaseUrl/api/v2/pins/$pinId") { plexTvHeaders(clientIdentifier) }.bodyAsText()
            )
        }.getOrElse { if (it is CancellationException) throw it; null }
        // A blank token is treated the same as a missing one.
        if (pin != null && !pin.authToken.isNullOrBlank()) return pin.authToken
        delay(2000)
    }
    return null
}

/** The account's media servers (resources that provide "server"). */
private suspend fun loadPlexServers(httpClient: HttpClient, clientIdentifier: String, token: String): List<PlexResource> =
    plexJson.decodeFromString<List<PlexResource>>(
        httpClient.get("$plexTvBaseUrl/api/v2/resources") {
            parameter("includeHttps", 1)
            // This call sends the account token. The decoded list is then filtered on the
            // comma-split provides field: "client,server" passes, while "player" or "servers" does
            // not.
            plexTvHeaders(clientIdentifier, token)
        }.bodyAsText()
    ).filter { "server" in it.provides.split(',') }

/**
 * Chooses [server]: takes its first connection (local ones first) as the server URL and lists
 * its library sections; a single section is picked at once, several open the dropdown.
 */
internal suspend fun selectServer(
    httpClient: HttpClient,
    selectedServer: MutableState<PlexResource?>,
    librariesList: MutableState<List<PlexLibrarySection>>,
    selectedLibrary: MutableState<PlexLibrarySection?>,
    libraryKey: MutableState<String>,
    isAuthLoading: MutableState<Boolean>,
    authError: MutableState<String?>,
    serverUrl: MutableState<String>,
    showLibraryDropdown: MutableState<Boolean>,
    server: PlexResource,
    token: String,
) {
    // The earlier library choice is cleared first, so a section key from a previously chosen
    // server cannot be saved with this server's URL.
    selectedServer.value = server
    selectedLibrary.value = null
    libraryKey.value = ""
    librariesList.value = emptyList()
    isAuthLoading.value = true
    authError.value = null
    // Local connections sort before remote ones (true sorts before false). The sort is stable, so
    // plex.tv's order is kept within each group. For example, [remote A, local B, remote C] picks
    // B. The relay flag is not considered.
    val connection = server.connections.sortedByDescending { it.local }.firstOrNull()
    // With no address, the error is shown and loading ends. serverUrl keeps whatever value it had
    // before.
    if (connection == null) {
        authError.value = getString("config_plex_no_connection")
        isAuthLoading.value = false
        return
    }
    // The trailing slash is removed so that appending "/library/sections" gives a single slash.
    serverUrl.value = connection.uri.trimEnd('/')
    runCatching {
        plexJson.decodeFromString<PlexSectionsResponse>(
            httpClient.get("${serverUrl.value}/library/sections") {
                // This request uses the literal identifier "librarian-desktop" instead of the
                // screen's clientIdentifier. It prefers the server's own access token and falls
                // back to the account token.
                plexTvHeaders("librarian-desktop", server.accessToken ?: token)
            }.bodyAsText()
        ).mediaContainer.directories
    }.onSuccess { sections ->
        librariesList.value = sections
        // A single section is chosen immediately. With several, the chooser opens. With none, the
        // list stays empty, the library button stays hidden and libraryKey stays "".
        if (sections.size == 1) {
            selectedLibrary.value = sections.single()
            libraryKey.value = sections.single().key
        } else {
            showLibraryDropdown.value = sections.isNotEmpty()
        }
    }.onFailure { authError.value = UserErrors.message(it) }
    // Reached on every path except the early return above, which clears loading itself.
    isAuthLoading.value = false
}

/** Saves the Plex connection; on success it says so and leaves the config and picker screens. */
internal suspend fun connectPlex(
    backendManager: BackendManager,
    isTesting: MutableState<Boolean>,
    testResult: MutableState<String?>,
    serverUrl: MutableState<String>,
    plexToken: MutableState<String>,
    libraryKey: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    navController: NavController,
    testSuccess: MutableState<Boolean>,
) {
    isTesting.value = true
    testResult.value = null
    // URL and token are trimmed, but the library key is used as stored.
    val config = PlexConfig(serverUrl = serverUrl.value.trim(), plexToken = plexToken.value.trim(), libraryKey = libraryKey.value)
    // On success the screen navigates up twice, leaving this screen and the one under it. On
    // failure it stays and shows the error message.
    backendManager.connect(config).fold(
        onSuccess = {
            testSuccess.value = true
            testResult.value = getString("config_connected_success")
            showPlexMessage(snackbarHostState, getString("config_connected_snackbar", config.displayName))
            navController.navigateUp()
            navController.navigateUp()
        },
        onFailure = {
            testSuccess.value = false
            testResult.value = UserErrors.message(it)
        },
    )
    // Cleared after both outcomes so the connect button turns back on.
    isTesting.value = false
}

/** Plex: sign in with a plex.tv PIN, choose a server and one of its audiobook libraries, connect. */
@Composable
fun PlexConfigScreen(
    navController: NavController,
    backendManager: BackendManager = koinInject(),
    httpClient: HttpClient = koinInject(),
) {
    // The saved Plex config, or null when there is none or it is not a PlexConfig. The three
    // fields below are keyed on it, so they are re-initialised from it whenever it changes.
    val existing = rememberExistingBackendConfig(backendManager, BackendType.PLEX) as? PlexConfig
    // A new random identifier for each time this screen enters composition. It is remembered so
    // that PIN creation, polling and the auth URL all use the same value.
    val clientIdentifier = remember { "librarian-" + UUID.randomUUID().toString() }
    val serverUrl = remember(existing) { mutableStateOf(existing?.serverUrl ?: "") }
    val plexToken = remember(existing) { mutableStateOf(existing?.plexToken ?: "") }
    val libraryKey = remember(existing) { mutableStateOf(existing?.libraryKey ?: "") }
    // Flow state that is not keyed on the saved config; it starts empty and persists for as long
    // as the screen stays composed.
    val isAuthLoading = remember { mutableStateOf(false) }
    val authError = remember { mutableStateOf<String?>(null) }
    val authPinId = remember { mutableStateOf(0L) }
    val authPinCode = remember { mutableStateOf("") }
    val showPlexAuthDialog = remember { mutableStateOf(false) }
    val servers = remember { mutableStateOf<List<PlexResource>>(emptyList()) }
    val selectedServer = remember { mutableStateOf<PlexResource?>(null) }
    val librariesList = remember { mutableStateOf<List<PlexLibrarySection>>(emptyList()) }
    val selectedLibrary = remember { mutableStateOf<PlexLibrarySection?>(null) }
    val showLibraryDropdown = remember { mutableStateOf(false) }
    val isTesting = remember { mutableStateOf(false) }
    val testResult = remember { mutableStateOf<String?>(null) }
    val testSuccess = remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    // Jobs launched in this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current

    // While the PIN dialog is open, wait for plex.tv to hand out the token, then list the servers.
    // The dialog is closed only after that: closing it changes this effect's key and cancels it.
    LaunchedEffect(authPinId.value, showPlexAuthDialog.value) {
        // The effect also runs when the dialog closes and at start, when the id is 0; in both
        // cases it does nothing.
        if (!showPlexAuthDialog.value || authPinId.value == 0L) return@LaunchedEffect
        val token = pollPlexPinToken(httpClient, clientIdentifier, authPinId.value)
        // Polling gave up: close the dialog and report the failure. The token and server list are
        // left unchanged.
        if (token == null) {
            showPlexAuthDialog.value = false
            authError.value = getString("config_plex_sign_in_failed")
            return@LaunchedEffect
        }
        // The token is stored before the server listing, so it is kept even if the listing fails.
        plexToken.value = token
        runCatching { loadPlexServers(httpClient, clientIdentifier, token) }
            .onSuccess { found ->
                servers.value = found
                // Exactly one server is selected without a click. With several, the user chooses
                // from the list below. With none, nothing is selected.
                found.singleOrNull()?.let {
                    selectServer(httpClient, selectedServer, librariesList, selectedLibrary, libraryKey,
                        isAuthLoading, authError, serverUrl, showLibraryDropdown, it, token)
                }
            }
            .onFailure { authError.value = UserErrors.message(it) }
        showPlexAuthDialog.value = false
    }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("config_connect_backend_fmt", "Plex")) },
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
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (existing != null) UpdatingExistingConnectionBanner()
            BackendMarketingCard(BackendType.PLEX)
            Button(
                onClick = {
                    scope.launch {
                        // Launched in the screen scope; a new PIN replaces the previous id and
                        // code.
                        startPlexPinFlow(httpClient, isAuthLoading, authError, clientIdentifier, authPinId, authPinCode, showPlexAuthDialog)
                    }
                },
                enabled = !isAuthLoading.value && !isTesting.value,
                modifier = Modifier.fillMaxWidth(),
            ) {
                if (isAuthLoading.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else Text(stringResource("config_plex_sign_in"))
            }
            authError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Each row selects its server using the token current at click time.
            servers.value.forEach { server ->
                ListItem(
                    headlineContent = { Text(server.name) },
                    supportingContent = { Text(server.product) },
                    modifier = Modifier.fillMaxWidth().clickable {
                        scope.launch {
                            selectServer(httpClient, selectedServer, librariesList, selectedLibrary, libraryKey,
                                isAuthLoading, authError, serverUrl, showLibraryDropdown, server, plexToken.value)
                        }
                    },
                )
            }
            if (serverUrl.value.isNotBlank()) Text(serverUrl.value, style = MaterialTheme.typography.bodySmall)
            if (librariesList.value.isNotEmpty()) {
                OutlinedButton(onClick = { showLibraryDropdown.value = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(selectedLibrary.value?.title ?: stringResource("config_plex_choose_library"))
                }
            }
            testResult.value?.let {
                Text(it, color = if (testSuccess.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
            }
            // Requires a URL and a token but no library; an empty libraryKey is still sent to
            // connect.
            Button(
                onClick = {
                    scope.launch {
                        connectPlex(backendManager, isTesting, testResult, serverUrl, plexToken, libraryKey,
                            snackbarHostState, navController, testSuccess)
                    }
                },
                enabled = serverUrl.value.isNotBlank() && plexToken.value.isNotBlank() && !isTesting.value,
                modifier = Modifier.fillMaxWidth(),
            ) {
                if (isTesting.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else Text(stringResource("config_connect"))
            }
        }
    }

    // Dismissing or cancelling sets the flag to false, which changes the effect key and stops
    // polling.
    if (showPlexAuthDialog.value) {
        AlertDialog(
            onDismissRequest = { showPlexAuthDialog.value = false },
            title = { Text(stringResource("config_plex_sign_in")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource("config_plex_pin_instructions"))
                    Text(authPinCode.value, style = MaterialTheme.typography.headlineMedium)
                    CircularProgressIndicator(Modifier.size(24.dp))
                }
            },
            confirmButton = {
                TextButton(onClick = { runCatching { uriHandler.openUri(plexAuthUrl(clientIdentifier, authPinCode.value)) } }) {
                    Text(stringResource("config_plex_open_browser"))
                }
            },
            dismissButton = { TextButton(onClick = { showPlexAuthDialog.value = false }) { Text(stringResource("cancel")) } },
        )
    }
    if (showLibraryDropdown.value) {
        ChoiceListDialog(
            title = stringResource("config_plex_choose_library"),
            options = librariesList.value.map { it.title },
            emptyText = stringResource("config_plex_no_libraries"),
            onDismiss = { showLibraryDropdown.value = false },
            onSelect = { index ->
                librariesList.value.getOrNull(index)?.let { selectedLibrary.value = it; libraryKey.value = it.key }
                showLibraryDropdown.value = false
            },
        )
    }
}
