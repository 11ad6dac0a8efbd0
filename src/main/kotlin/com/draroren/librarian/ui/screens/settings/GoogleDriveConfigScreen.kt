/*
 * Builds the settings form that connects a Google Drive book source, seeding its fields from any
 * Drive configuration already saved. The sign-in button, the QR scanner, the folder picker dialog
 * and the manual text fields all write into the same remembered state: access token, refresh
 * token, expiry, client id, folder id and path, and account email. connectGoogleDrive turns that
 * state into a GoogleDriveConfig, passes it to BackendManager.connect, shows the outcome in a
 * result card, and on success shows a snackbar and then leaves the screen. A separate
 * GoogleDriveBackend rooted at "root" is rebuilt whenever the access token changes, and it
 * supplies the folder browser. Any path that sets a token without sign-in clears the refresh
 * token, expiry and client id, so leftover OAuth data never travels with a different token.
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
import androidx.compose.material.icons.filled.QrCode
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
import com.draroren.librarian.domain.backend.GoogleDriveConfig
import com.draroren.librarian.domain.backend.parseBackendConnectLink
import com.draroren.librarian.domain.backend.drive.google.GoogleDriveBackend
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
 * Shows the Drive connection form. BackendManager, HttpClient and Config default to Koin
 * injection, so callers such as the preview pass only a NavController.
 */
@Composable
fun GoogleDriveConfigScreen(
    navController: NavController,
    backendManager: BackendManager = koinInject(),
    httpClient: HttpClient = koinInject(),
    appConfig: Config = koinInject(),
) {
    // Pre-fill from any existing Drive source already saved to the store.
    val existingConfig = rememberExistingBackendConfig(backendManager, BackendType.GOOGLE_DRIVE)
        // The safe cast leaves existingConfig null when no config comes back or when it is not a
        // GoogleDriveConfig, so isReconnect is false and every field starts empty.
        as? GoogleDriveConfig
    val isReconnect = existingConfig != null

    // Each field is remembered with existingConfig as its key, so a different existingConfig value
    // drops the user's edits and reseeds the field from it; a missing value becomes an empty
    // string.
    var accessToken by remember(existingConfig) { mutableStateOf(existingConfig?.accessToken ?: "") }
    var accountEmail by remember(existingConfig) { mutableStateOf(existingConfig?.accountEmail ?: "") }
    var folderId by remember(existingConfig) { mutableStateOf(existingConfig?.bookFolderDriveId ?: "") }
    var folderPath by remember(existingConfig) { mutableStateOf(existingConfig?.bookFolderPath ?: "") }
    // Tokens carried from the OAuth sign-in flow.
    var refreshToken by remember(existingConfig) { mutableStateOf(existingConfig?.refreshToken ?: "") }
    // 0L means no known expiry, and it is the same value the QR and manual-token paths write when
    // they discard OAuth data.
    var tokenExpiresAtEpochMs by remember(existingConfig) { mutableStateOf(existingConfig?.tokenExpiresAtEpochMs ?: 0L) }
    var pkceClientId by remember(existingConfig) { mutableStateOf(existingConfig?.pkceClientId ?: "") }

    // This is keyed only on accessToken, so changing the refresh token, expiry or client id alone
    // reuses the browser built from the older values. bookFolderDriveId is fixed to "root" so
    // browsing always starts at the top of Drive, whatever folder is currently chosen. The
    // resulting browser may be null, and the folder picker section below checks for that.
    val browser = remember(accessToken) {
        GoogleDriveBackend(
            GoogleDriveConfig(
                accessToken = accessToken.trim(),
                bookFolderDriveId = "root",
                refreshToken = refreshToken,
                tokenExpiresAtEpochMs = tokenExpiresAtEpochMs,
                pkceClientId = pkceClientId,
            ),
            httpClient,
        ).browser
    }
    // isTesting disables the action buttons while a connect runs, a null testResult hides the
    // result card, and testSuccess picks that card's colors and icon.
    var isTesting by remember { mutableStateOf(false) }
    var testResult by remember { mutableStateOf<String?>(null) }
    var testSuccess by remember { mutableStateOf(false) }
    var showFolderPicker by remember { mutableStateOf(false) }
    var showAdvanced by remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Connects the source and, on success, navigates back twice.
    suspend fun connectGoogleDrive() {
        // Setting isTesting first disables both buttons before the suspending connect call, and
        // clearing testResult hides the previous outcome while the attempt runs.
        isTesting = true
        testResult = null

        // Identity fields are trimmed and a blank folder path is stored as null, while the OAuth
        // fields are passed exactly as they were set by sign-in, the QR scan or manual entry.
        val config = GoogleDriveConfig(
            accessToken = accessToken.trim(),
            accountEmail = accountEmail.trim(),
            bookFolderDriveId = folderId.trim(),
            bookFolderPath = folderPath.trim().ifBlank { null },
            refreshToken = refreshToken,
            tokenExpiresAtEpochMs = tokenExpiresAtEpochMs,
            pkceClientId = pkceClientId,
        )
        // connect returns a Result, so a failed connection comes back as a value and is shown in
        // the card instead of being thrown out of the coroutine.
        val result = backendManager.connect(config)
        result.fold(
            onSuccess = {
                testSuccess = true
                testResult = getString("config_connected_success")
                // Short success toast before navigating back.
                snackbarHostState.showSnackbar(
                    getString("config_connected_snackbar", config.displayName),
                )
                navController.navigateUp()
                navController.navigateUp()
            },
            onFailure = {
                testSuccess = false
                testResult = UserErrors.message(it)
            },
        )
        // This runs after either branch, re-enabling the buttons and switching the connect
        // button's label back from the progress state.
        isTesting = false
    }

    // Applies a scanned QR payload to the form. A link is accepted when it names no backend type
    // or names Google Drive; anything else, or text that does not parse, only produces an error
    // snackbar.
    fun handleScannedLink(rawValue: String) {
        val link = parseBackendConnectLink(rawValue)
        if (link != null && (link.backendType == null || link.backendType == BackendType.GOOGLE_DRIVE)) {
            // The API token is used when present, and the auth token otherwise.
            val token = link.apiToken ?: link.authToken
            if (token != null) {
                accessToken = token
                // A QR token has no refresh token of its own, so the refresh token, expiry and
                // client id are cleared instead of being paired with it.
                refreshToken = ""
                tokenExpiresAtEpochMs = 0L
                pkceClientId = ""
            }
            // Email from the QR fills the dedicated "Account email" field.
            link.email?.let { accountEmail = it }
            // Treat QR folder metadata as seed data for manual forms.
            link.folderId?.let {
                folderId = it
                // The path is reset with every new folder id so the old folder's label does not
                // stay next to it; the QR folder path, or failing that its label, then refills the
                // path.
                folderPath = ""
            }
            (link.folderPath ?: link.label)?.let { folderPath = it }
            // Clearing the result removes any outcome from before the scan, because the form now
            // holds different values.
            testResult = null
            testSuccess = false

            // If we have both a token and folder ID, connect automatically
            // without requiring manual review.
            if (accessToken.isNotBlank() && folderId.isNotBlank()) {
                // The check reads the state just written, so it sees the scanned values combined
                // with whatever the form already held. For example, a QR code with a token but no
                // folder id still connects at once if a folder id was already present; a token
                // with no folder id anywhere leaves the connect button to the user.
                scope.launch { connectGoogleDrive() }
            }
        } else {
            // Both unparseable text and links for another backend type end up here.
            scope.launch { snackbarHostState.showSnackbar(getString("messages_qr_link_invalid")) }
        }
    }

    // Every decoded QR value goes through handleScannedLink, and scanner errors appear as
    // snackbars on this screen.
    val qrScanner = rememberServerQrScanner(
        onResult = ::handleScannedLink,
        onError = { message -> scope.launch { snackbarHostState.showSnackbar(message) } },
    )

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("nav_drive")) },
                navigationIcon = {
                    IconButton(onClick = { navController.navigateUp() }) {
                        // Back leaves only this screen, unlike a successful connect, which goes
                        // back twice.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
    Column(
        modifier = Modifier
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
            text = stringResource("config_gdrive_body_1"),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource("config_gdrive_body_2"),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )

        // The banner appears only when a saved Drive config pre-filled the form.
        if (isReconnect) {
            UpdatingExistingConnectionBanner()
        }

        BackendMarketingCard(BackendType.GOOGLE_DRIVE, false)

        // ── Sign in with Google ──────────────────────────────────────────────
        // Tokens returned by the sign-in flow fill the form.
        val signedInSuccessMessage = stringResource("config_drive_signed_in_success")
        // The arguments are passed by position: the current email, an email setter, a callback for
        // the tokens from a successful sign-in, and a callback for an error message.
        DriveSignInButton(
            accountEmail,
            { accountEmail = it },
            { access, refresh, expiresAtMs ->
                accessToken = access
                // A sign-in with no refresh token stores an empty string, which matches the
                // cleared state used by the other token paths.
                refreshToken = refresh.orEmpty()
                tokenExpiresAtEpochMs = expiresAtMs
                // The configured client id is stored only when a refresh token came back, so the
                // two are always present together or both empty.
                pkceClientId = if (!refresh.isNullOrBlank()) appConfig.googleClientId.trim() else ""
                // Only a sign-in that returned a refresh token shows the success card; a sign-in
                // that returned only an access token hides the card without reporting success.
                if (!refresh.isNullOrBlank()) {
                    testSuccess = true
                    testResult = signedInSuccessMessage
                } else {
                    testResult = null
                }
            },
            { error ->
                testResult = error
                testSuccess = false
            },
            modifier = Modifier.fillMaxWidth(),
        )

        // Tell the user when native sign-in isn't available on this platform.
        if (!DriveSignInAvailable()) {
            // When native sign-in is not available on this platform, this card explains that a
            // token must come from the QR scan or the manual fields.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                ),
            ) {
                Text(
                    text = stringResource("config_drive_signin_unavailable"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    modifier = Modifier.padding(12.dp),
                )
            }
        }

        // ── Folder browser ───────────────────────────────────────────────
        // Shown whenever a Drive browser is available.
        // The folder picker and chosen-folder text appear only when the backend exposes a browser.
        if (browser != null) {
            // The chosen folder is shown only after a folder id exists, whether it came from the
            // picker, a QR scan, a saved config or typing.
            if (folderId.isNotBlank()) {
                // If no path is set, for example after a folder id was typed by hand, the raw id
                // is shown instead.
                val displayPath = folderPath.ifBlank { folderId }
                Text(
                    text = stringResource("config_drive_folder_chosen", displayPath),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The picker is disabled during a connect, so the folder cannot change while the
            // config is being built.
            OutlinedButton(
                onClick = { showFolderPicker = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isTesting,
            ) {
                Text(stringResource("config_drive_choose_folder"))
            }

            if (showFolderPicker) {
                val rootLabel = stringResource("config_drive_folder_root")
                // Child folders load through the browser rooted at "root". Each folder is
                // identified by its Drive item id, falling back to its remote path, and confirming
                // a folder stores that same key as folderId. Only the folder's own name becomes
                // folderPath, not its full path from the root.
                FolderBrowseDialog(
                    rootPath = "root",
                    rootLabel = rootLabel,
                    loadChildren = { path -> listDriveChildren(browser, path) },
                    childKey = { folder -> folder.driveItemId ?: folder.remotePath },
                    onDismiss = { showFolderPicker = false },
                    onConfirm = { folder ->
                        folderId = folder.driveItemId ?: folder.remotePath
                        folderPath = folder.name
                        testResult = null
                        showFolderPicker = false
                    },
                )
            }
        }

        // Scanning reaches the form only through handleScannedLink, which may start a connection
        // by itself.
        OutlinedButton(
            onClick = { qrScanner.scan() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isTesting,
        ) {
            Icon(Icons.Filled.QrCode, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(stringResource("config_scan_server_qr"))
        }

        // ── Advanced / manual token paste ───────────────────────────────
        // Collapsed by default. Users who need the raw access token can
        // expand to paste it directly (e.g. personal tokens from Google
        // OAuth Playground).
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { showAdvanced = !showAdvanced }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = stringResource("config_advanced_manual_setup"),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f),
            )
            Icon(
                imageVector = if (showAdvanced) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = null,
            )
        }
        // The manual fields stay hidden until the header row is tapped.
        if (showAdvanced) {
            // Typing a token by hand clears the refresh token, expiry and client id, because a
            // pasted token comes with none of them.
            OutlinedTextField(
                value = accessToken,
                onValueChange = {
                    accessToken = it
                    refreshToken = ""
                    tokenExpiresAtEpochMs = 0L
                    pkceClientId = ""
                    testResult = null
                },
                label = { Text(stringResource("config_access_token")) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )

            // Editing the folder id clears the result card, because the previous outcome no longer
            // matches the form.
            OutlinedTextField(
                value = folderId,
                onValueChange = {
                    folderId = it
                    testResult = null
                },
                label = { Text(stringResource("config_drive_book_folder_id")) },
                supportingText = { Text(stringResource("config_drive_folder_help")) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )

            // Edits to the email and the path leave the result card in place; only the token and
            // folder id fields clear it.
            OutlinedTextField(
                value = accountEmail,
                onValueChange = { accountEmail = it },
                label = { Text(stringResource("config_account_email")) },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
            )

            OutlinedTextField(
                value = folderPath,
                onValueChange = { folderPath = it },
                label = { Text(stringResource("config_drive_book_folder_path")) },
                placeholder = { Text(stringResource("config_drive_folder_path_hint")) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )

            ConnectionHelpCard(
                title = stringResource("config_gdrive_help_title"),
                summary = stringResource("config_gdrive_help_summary"),
                steps = listOf(
                    stringResource("config_gdrive_help_step_1"),
                    stringResource("config_gdrive_help_step_2"),
                    stringResource("config_gdrive_help_step_3"),
                    stringResource("config_gdrive_help_step_4"),
                ),
                links = listOf(
                    HelpLink(
                        label = stringResource("config_gdrive_help_link_oauth"),
                        url = "https://developers.google.com/oauthplayground",
                    ),
                    HelpLink(
                        label = stringResource("config_gdrive_help_link_drive"),
                        url = "https://drive.google.com",
                    ),
                ),
            )
        }

        // Test result
        testResult?.let { result ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = if (testSuccess) {
                        // The card's container color and icon both follow testSuccess, so sign-in
                        // success and connect success look the same.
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
                        text = result,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // ── Action buttons ──────────────────────────────────────────────
        val canConnect = accessToken.isNotBlank() && folderId.isNotBlank() && !isTesting

        // The button needs a non-blank token and a non-blank folder id and is disabled while a
        // connect runs. For example, a sign-in that filled in the token leaves it disabled until a
        // folder is chosen.
        Button(
            onClick = { scope.launch { connectGoogleDrive() } },
            modifier = Modifier.fillMaxWidth(),
            enabled = canConnect,
        ) {
            // During a connect the button shows a spinner and the connecting label instead of the
            // Drive icon.
            if (isTesting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
                Text(stringResource("config_connecting"))
            } else {
                BackendIcon(BackendType.GOOGLE_DRIVE, Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp)); Text(stringResource("config_connect"))
            }
        }
    }
    }
}

/**
 * The preview supplies only a NavController, so the other dependencies are resolved through the
 * koinInject defaults.
 */
@Preview(showBackground = true)
@Composable
private fun GoogleDriveConfigScreenPreview() {
    MaterialTheme {
        GoogleDriveConfigScreen(navController = rememberNavController())
    }
}
