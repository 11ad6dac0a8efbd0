/*
 * Builds the Compose screen that sets up a Dropbox backend, plus two helpers that read the account
 * email for a token. Credentials come from three places: the Sign in with Dropbox button, a
 * scanned connect QR link, or typed fields. All three write into the same remembered form state.
 * That state also builds a DropboxBackend whose browser feeds the folder picker, and
 * connectDropbox turns it into a DropboxConfig for BackendManager.connect. The isTesting,
 * testResult and testSuccess flags are shared by connecting and token checking. While work runs
 * they disable the action buttons, and afterwards they decide whether the result card uses success
 * or error colors.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController

import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.backend.DropboxConfig
import com.draroren.librarian.domain.backend.parseBackendConnectLink
import com.draroren.librarian.domain.backend.drive.dropbox.DropboxBackend
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.Config
import com.draroren.librarian.util.UserErrors

import io.ktor.client.HttpClient

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

/**
 * Configuration screen for connecting a Dropbox account, either through Sign in with Dropbox
 * or a manually entered access token paired with a book folder.
 *
 * The configuration is saved through [BackendManager] once the connection succeeds.
 *
 * @param navController Navigation controller for leaving the screen.
 * @param backendManager Persists the Dropbox configuration.
 * @param httpClient Ktor client used by the Dropbox backend and token checks.
 */
@Composable
fun DropboxConfigScreen(
    navController: NavController,
    backendManager: BackendManager = koinInject(),
    httpClient: HttpClient = koinInject(),
) {
    // Pre-fill the form from an existing Dropbox connection when reconnecting.
    val existingConfig = rememberExistingBackendConfig(backendManager, BackendType.DROPBOX) as? DropboxConfig
    val isReconnect = existingConfig != null
    val appConfig: Config = koinInject()
    // The form fields are keyed on existingConfig, so they are reset from it whenever that value
    // changes, for example from null to a stored config. Any typed edits are replaced at that
    // point.
    var accessToken by remember(existingConfig) { mutableStateOf(existingConfig?.accessToken ?: "") }
    var refreshToken by remember(existingConfig) {
        mutableStateOf(existingConfig?.refreshToken ?: "")
    }
    var tokenExpiresAtEpochMs by remember(existingConfig) {
        mutableStateOf(existingConfig?.tokenExpiresAtEpochMs ?: 0L)
    }
    var pkceClientId by remember(existingConfig) {
        mutableStateOf(existingConfig?.pkceClientId ?: "")
    }
    var accountEmail by remember(existingConfig) { mutableStateOf(existingConfig?.accountEmail ?: "") }
    var folderPath by remember(existingConfig) { mutableStateOf(existingConfig?.bookFolderPath ?: "") }
    // These flags are not keyed on existingConfig, so an in-progress test or an open picker keeps
    // its state when the form is re-filled.
    var isTesting by remember { mutableStateOf(false) }
    var testResult by remember { mutableStateOf<String?>(null) }
    var testSuccess by remember { mutableStateOf(false) }
    var showFolderPicker by remember { mutableStateOf(false) }
    var showAdvanced by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Sign in with Dropbox needs a configured app client id.
    val dropboxSignInAvailable = appConfig.dropboxClientId.isNotBlank()
    // The folder picker uses whatever credentials are currently on the form,
    // so a folder can be chosen before connecting.
    val browser =
        remember(accessToken) {
            // This is keyed only on accessToken, so the browser is rebuilt on every token
            // keystroke. The refresh token, expiry and client id are read at that moment. The
            // sign-in callback sets all four together, so the rebuilt backend sees the new values.
            DropboxBackend(
                DropboxConfig(
                    accessToken = accessToken.trim(),
                    bookFolderPath = "/",
                    refreshToken = refreshToken,
                    tokenExpiresAtEpochMs = tokenExpiresAtEpochMs,
                    pkceClientId = pkceClientId,
                ),
                httpClient,
            ).browser
        }

    // Saves the form as a Dropbox connection and leaves the screen on success.
    suspend fun connectDropbox() {
        // Any earlier message is cleared before the attempt, so the result card disappears while
        // connecting.
        isTesting = true
        testResult = null
        // A blank or whitespace-only folder becomes null, for example "  " gives null. The Connect
        // button and the QR auto-connect only run this with a non-blank folder.
        val config =
            DropboxConfig(
                accessToken = accessToken.trim(),
                accountEmail = accountEmail.trim(),
                bookFolderPath = folderPath.trim().ifBlank { null },
                refreshToken = refreshToken,
                tokenExpiresAtEpochMs = tokenExpiresAtEpochMs,
                pkceClientId = pkceClientId,
            )
        backendManager
            .connect(config)
            .onSuccess {
                // The result is handled with onSuccess and onFailure, whose blocks may suspend
                // here. showSnackbar suspends until the snackbar is dismissed or times out, so
                // navigation waits until the user has seen the message.
                testSuccess = true
                testResult = getString("config_connected_success")
                snackbarHostState.showSnackbar(
                    message = getString("config_connected_snackbar", config.displayName),
                )
                // Leave this screen and the one before it.
                navController.navigateUp()
                navController.navigateUp()
            }.onFailure { e ->
                testSuccess = false
                // A failure keeps the user on the screen with an error-colored card built from the
                // exception.
                testResult = UserErrors.message(e)
            }
        // This is reached after either branch, which re-enables the buttons and swaps the spinner
        // back to the Connect label.
        isTesting = false
    }

    // A scanned link is rejected when it cannot be parsed or names a backend other than Dropbox. A
    // link that names no backend type is accepted as Dropbox.
    val qrScanner =
        rememberServerQrScanner(
            onResult = { raw ->
                val link = parseBackendConnectLink(raw)
                if (link == null || (link.backendType != null && link.backendType != BackendType.DROPBOX)) {
                    scope.launch { showQrScanError(snackbarHostState) }
                } else {
                    // Accept either the apiToken or the authToken key, preferring apiToken.
                    (link.apiToken ?: link.authToken)?.let {
                        // A token from a link is a plain access token, so the refresh token,
                        // expiry and client id left by an earlier sign-in are cleared rather than
                        // paired with it.
                        accessToken = it
                        refreshToken = ""
                        tokenExpiresAtEpochMs = 0L
                        pkceClientId = ""
                    }
                    // Only fields present in the link overwrite the form. An email or folder
                    // already on the form stays when the link omits it.
                    link.email?.let { accountEmail = it }
                    link.folderPath?.let { folderPath = it }
                    testResult = null
                    testSuccess = false
                    // This checks the merged form, not just the link. For example, a link with a
                    // token but no folder, scanned onto an empty folder field, only fills the
                    // token and waits for a folder to be chosen.
                    if (accessToken.isNotBlank() && folderPath.isNotBlank()) {
                        scope.launch { connectDropbox() }
                    }
                }
            },
            onError = { msg -> scope.launch { showScanMessage(snackbarHostState, msg) } },
        )
    LibrarianScaffold(
        topBar =
            {
                ExpressivePrimaryTopAppBar(
                    title = { Text(stringResource("config_dropbox_title")) },
                    navigationIcon = {
                        IconButton(onClick = { navController.navigateUp() }) {
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = stringResource("common_back"),
                            )
                        }
                    },
                )
            },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(16.dp))
            Icon(
                imageVector = Icons.Default.CloudUpload,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = stringResource("config_dropbox_body_1"),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Text(
                text = stringResource("config_dropbox_body_2"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            // The banner appears only when a stored Dropbox config pre-filled the form.
            if (isReconnect) {
                UpdatingExistingConnectionBanner()
            }
            BackendMarketingCard(BackendType.DROPBOX, false)
            // The text is resolved during composition, so the sign-in callback can use it later
            // without looking up resources.
            val signedInSuccess = stringResource("config_dropbox_signed_in_success")
            // A successful sign-in stores the tokens and shows a success message but does not
            // connect. A folder must still be chosen and Connect pressed. The client id saved with
            // the tokens is the app's configured id, trimmed.
            DropboxSignInButton(
                onTokens = { token, refreshTokenValue, expiresAt ->
                    accessToken = token
                    refreshToken = refreshTokenValue
                    tokenExpiresAtEpochMs = expiresAt
                    pkceClientId = appConfig.dropboxClientId.trim()
                    testSuccess = true
                    testResult = signedInSuccess
                    if (accountEmail.isBlank()) {
                        // The email lookup runs only when the email field is empty, so an email
                        // the user typed is kept.
                        scope.launch {
                            fetchDropboxAccountEmail(
                                accessToken = token,
                                httpClient = httpClient,
                                onEmailResolved = { accountEmail = it },
                            )
                        }
                    }
                },
                onError = { message ->
                    testResult = message
                    testSuccess = false
                },
                modifier = Modifier.fillMaxWidth(),
            )
            // With a client id configured, this shows a separator line leading into the token
            // options. Without one, an error-colored notice explains that sign-in is unavailable.
            if (dropboxSignInAvailable) {
                Text(
                    text = stringResource("config_dropbox_or_token"),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors =
                        CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer,
                        ),
                ) {
                    Text(
                        text = stringResource("config_dropbox_sign_in_unavailable"),
                        modifier = Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Scanning is disabled while a connect or token check runs, so a scan cannot start a
            // second connect on top of one in progress.
            OutlinedButton(
                onClick = { qrScanner.scan() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isTesting,
            ) { Text(text = stringResource("config_scan_connect_qr")) }
            // The picker section is shown only when the backend built from the current form
            // exposes a browser.
            if (browser != null) {
                if (folderPath.isNotBlank()) {
                    Text(
                        text = stringResource("config_dropbox_folder_chosen", folderPath),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                OutlinedButton(
                    onClick = { showFolderPicker = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isTesting,
                ) {
                    Text(
                        text = stringResource("config_dropbox_choose_folder"),
                    )
                }
                if (showFolderPicker) {
                    // The dialog browses from the root, loading each level through
                    // listPickerFolder and keying entries by their remote path. Confirming stores
                    // that path and clears any stale result.
                    FolderBrowseDialog(
                        rootPath = "/",
                        rootLabel = stringResource("config_dropbox_folder_root"),
                        loadChildren = { path -> listPickerFolder(browser, path) },
                        childKey = { it.remotePath },
                        onDismiss = { showFolderPicker = false },
                        onConfirm = { folder ->
                            folderPath = folder.remotePath
                            testResult = null
                            showFolderPicker = false
                        },
                    )
                }
            }
            // Manual token setup, collapsed by default.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable { showAdvanced = !showAdvanced }
                        .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource("config_advanced_manual_setup"),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Medium,
                )
                Icon(
                    imageVector = if (showAdvanced) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = null,
                )
            }
            if (showAdvanced) {
                // A typed token is treated as standalone, so each edit drops the refresh token,
                // expiry and client id from a previous sign-in. It also rebuilds the picker's
                // browser, because that backend is keyed on accessToken.
                OutlinedTextField(
                    value = accessToken,
                    onValueChange = {
                        accessToken = it
                        refreshToken = ""
                        tokenExpiresAtEpochMs = 0L
                        pkceClientId = ""
                        testResult = null
                    },
                    label = { Text(stringResource("config_dropbox_access_token")) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // Editing the folder clears the result card, since a previous success or error no
                // longer describes the current form.
                OutlinedTextField(
                    value = folderPath,
                    onValueChange = {
                        folderPath = it
                        testResult = null
                    },
                    label = { Text(stringResource("config_dropbox_folder_path")) },
                    placeholder = { Text(stringResource("config_dropbox_folder_path_placeholder")) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // Editing the email leaves the result card in place and does not affect whether
                // Connect is enabled.
                OutlinedTextField(
                    value = accountEmail,
                    onValueChange = { accountEmail = it },
                    label = { Text(stringResource("config_dropbox_account_email_optional")) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    keyboardOptions =
                        KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                        ),
                )
                // The token check is offered only once some token text exists.
                if (accessToken.isNotBlank()) {
                    val checkTokenError = stringResource("config_dropbox_check_token_error")
                    TextButton(
                        onClick = {
                            scope.launch {
                                // The folder callback writes only when the field is blank, so the
                                // root "/" that verifyDropboxToken passes fills an empty folder
                                // but leaves a chosen one such as "/Books" untouched.
                                verifyDropboxToken(
                                    httpClient = httpClient,
                                    checkTokenError = checkTokenError,
                                    isTesting = { isTesting = it },
                                    accessToken = accessToken,
                                    folderPath = { if (folderPath.isBlank()) folderPath = it },
                                    accountEmail = { accountEmail = it },
                                    testSuccess = { testSuccess = it },
                                    testResult = { testResult = it },
                                )
                            }
                        },
                        modifier = Modifier.align(Alignment.Start),
                        enabled = !isTesting,
                    ) {
                        Text(text = stringResource("config_dropbox_check_token"))
                    }
                }
                // The help card sits inside the collapsed manual section, so it appears only when
                // manual setup is expanded.
                ConnectionHelpCard(
                    title = stringResource("config_dropbox_help_title"),
                    summary = stringResource("config_dropbox_help_summary"),
                    steps =
                        listOf(
                            stringResource("config_dropbox_help_step_1"),
                            stringResource("config_dropbox_help_step_2"),
                            stringResource("config_dropbox_help_step_3"),
                            stringResource("config_dropbox_help_step_4"),
                        ),
                    links =
                        listOf(
                            HelpLink(
                                label = stringResource("config_dropbox_help_link_console"),
                                url = "https://www.dropbox.com/developers/apps",
                            ),
                            HelpLink(
                                label = stringResource("config_dropbox_help_link_files"),
                                url = "https://www.dropbox.com/home",
                            ),
                        ),
                )
            }
            // The card appears only while testResult holds a message. testSuccess picks both its
            // container color and its icon.
            testResult?.let { message ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors =
                        CardDefaults.cardColors(
                            containerColor =
                                if (testSuccess) {
                                    MaterialTheme.colorScheme.primaryContainer
                                } else {
                                    MaterialTheme.colorScheme.errorContainer
                                },
                        ),
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Icon(
                            imageVector = if (testSuccess) Icons.Default.CheckCircle else Icons.Default.Error,
                            contentDescription = null,
                        )
                        Text(
                            text = message,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // For example, token "abc" with an empty folder leaves Connect disabled. It becomes
            // enabled once a folder is picked or typed and no connect or check is running.
            Button(
                onClick = {
                    scope.launch { connectDropbox() }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = accessToken.isNotBlank() && folderPath.isNotBlank() && !isTesting,
            ) {
                // While connecting, the button shows a spinner and a connecting label in place of
                // the Dropbox icon and the Connect label.
                if (isTesting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(text = stringResource("config_connecting"))
                } else {
                    BackendIcon(BackendType.DROPBOX, Modifier.size(20.dp))
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(text = stringResource("config_connect"))
                }
            }
        }
    }
}

/**
 * The preview relies on the screen's default koinInject parameters for the backend manager, HTTP
 * client and app config.
 */
@Preview(showBackground = true)
@Composable
private fun DropboxConfigScreenPreview() {
    MaterialTheme {
        DropboxConfigScreen(navController = rememberNavController())
    }
}

/** Looks up the Dropbox account's email for [accessToken]; nothing is reported when it can't be read. */
private suspend fun fetchDropboxAccountEmail(
    accessToken: String,
    httpClient: HttpClient,
    onEmailResolved: (String) -> Unit,
) {
    // A temporary backend is built from the token alone with the root folder. When
    // fetchAccountEmail returns null, the callback is not called and the email field keeps its
    // value.
    DropboxBackend(DropboxConfig(accessToken = accessToken, bookFolderPath = "/"), httpClient)
        .fetchAccountEmail()
        ?.let(onEmailResolved)
}

/**
 * Checks the typed token by reading the account email. A working token fills in the email (and
 * the root folder when none is set); a failing one shows [checkTokenError].
 */
private suspend fun verifyDropboxToken(
    httpClient: HttpClient,
    checkTokenError: String,
    isTesting: (Boolean) -> Unit,
    accessToken: String,
    folderPath: (String) -> Unit,
    accountEmail: (String) -> Unit,
    testSuccess: (Boolean) -> Unit,
    testResult: (String?) -> Unit,
) {
    // isTesting is raised only around the network read, which disables the check, scan, folder and
    // Connect buttons while it runs.
    isTesting(true)
    val email = DropboxBackend(DropboxConfig(accessToken = accessToken.trim(), bookFolderPath = "/"), httpClient).fetchAccountEmail()
    isTesting(false)
    // A readable email counts as proof that the token works. It fills the email, offers the root
    // as the folder and clears the result card rather than showing a success message.
    if (email != null) {
        accountEmail(email)
        folderPath("/")
        testSuccess(true)
        testResult(null)
    } else {
        // When no email can be read, the token is treated as failing and the given error text is
        // shown in the error-colored card.
        testSuccess(false)
        testResult(checkTokenError)
    }
}
