/*
 * Lets the user connect, or sign in again, to a Draroren Server or Draroren Lite backend, and
 * saves the signed-in connection. The screen keeps every form value in remembered MutableState
 * objects and passes those same objects to the body composable and to suspend helpers, which write
 * progress, results and flags back into them. There are three ways in: a magic-link code that is
 * requested and then verified, a username or e-mail password login, and a scanned QR connect link.
 * All of them end in handleAuthResponse or saveAuthenticatedConnection, which builds the backend
 * config, connects or reconnects it through BackendManager, and then pops two screens off the back
 * stack. A LaunchedEffect also watches the settings after a code request, so the screen closes if
 * a new token for this server arrives there first.
 */
package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.domain.backend.parseBackendConnectLink
import com.draroren.librarian.data.remote.dto.EmailOtpRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.data.remote.dto.AuthResponse
import com.draroren.librarian.data.remote.dto.EmailOtpVerifyRequest
import com.draroren.librarian.data.remote.dto.EmailPasswordLoginRequest
import com.draroren.librarian.data.remote.dto.UsernamePasswordLoginRequest
import com.draroren.librarian.data.repository.AuthRepository
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.backend.BackendConfig
import com.draroren.librarian.domain.backend.BackendConnectLink
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.backend.DraroRenLiteConfig
import com.draroren.librarian.domain.backend.DraroRenServerConfig
import com.draroren.librarian.domain.backend.serverSiteUrl
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.UserErrorContext
import com.draroren.librarian.util.UserErrors
import com.draroren.librarian.util.getPlatformName
import com.draroren.librarian.util.normalizeApiBaseUrl
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Entry composable for the screen. isEditing, which is existingConfig != null, decides whether
 * saving calls reconnect or connect. isReconnect only changes the titles and labels, and a caller
 * may set it apart from isEditing. The four dependencies default to Koin injection, so callers and
 * previews can pass their own instances.
 */
@Composable
fun DrarorenBackendAuthConnectScreen(
    navController: NavController,
    backendType: BackendType,
    initialUrl: String,
    defaultUrl: String,
    existingConfig: BackendConfig?,
    helpTitle: String,
    helpSummary: String,
    helpSteps: List<String>,
    placeholder: String,
    isReconnect: Boolean = existingConfig != null,
    backendManager: BackendManager = koinInject(),
    authRepository: AuthRepository = koinInject(),
    settingsManager: SettingsManager = koinInject(),
    authViewModel: AuthViewModel = koinInject(),
) {
    // Passed down as hasExistingConfig. Together with a non-null existingConfig, it sends the save
    // through backendManager.reconnect with the existing id.
    val isEditing = existingConfig != null
    // Used in the top bar title and in the QR mismatch message. Any backend type other than the
    // two Draroren ones falls back to the plain "Draroren" label.
    val backendLabel = when (backendType) {
        BackendType.DRAROREN_SERVER -> "Draroren Server"
        BackendType.DRAROREN_LITE -> "Draroren Lite"
        else -> "Draroren"
    }
    // The URL field starts from initialUrl. Every network helper trims it and strips trailing
    // slashes before use, so typed spaces or a trailing "/" do not change the request URL.
    val serverUrl = remember { mutableStateOf(initialUrl) }
    val username = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val otpCode = remember { mutableStateOf("") }
    val otpRequested = remember { mutableStateOf(false) }
    // The magic-link tab is selected on first show. Switching tabs resets otpRequested and
    // otpCode, so a code flow never carries over to another tab.
    val selectedTab = remember { mutableStateOf(DrarorenSignInTab.MAGIC_LINK) }
    // isTesting is true while a request runs. It disables the inputs, the tabs and the QR button,
    // and it swaps the submit button for a progress indicator.
    val isTesting = remember { mutableStateOf(false) }
    // testResult holds the text of the result card; null hides the card. testSuccess only picks
    // the card colours, so helpers always set the two together.
    val testResult = remember { mutableStateOf<String?>(null) }
    val testSuccess = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // One snackbar host serves QR messages, mismatch warnings and the connected message.
    // onConnected waits on it before navigating.
    val snackbarHostState = remember { SnackbarHostState() }
    val demoLabel = stringResource("backend_server_connect_help_link_demo")
    val selfHostLabel = stringResource("backend_server_connect_help_link_self_host")

    // Help links: this server, the default server (when it differs), and for Draroren Server
    // the public demo and the self-host install docs.
    val connectionLinks = remember(serverUrl.value, defaultUrl, backendType) {
        // Each entry is dropped when it does not apply. For example, if serverUrl and defaultUrl
        // resolve to the same site URL, only "open this server" stays. A blank or unparsable URL
        // gives null from serverSiteUrl and adds no link. The list is rebuilt only when the URL,
        // the default or the type changes.
        listOfNotNull(
            serverSiteUrl(serverUrl.value)?.let { HelpLink(getString("config_open_this_server"), it) },
            serverSiteUrl(defaultUrl)?.takeIf { it != serverSiteUrl(serverUrl.value) }
                ?.let { HelpLink(getString("auth_open_default_server"), it) },
            if (backendType == BackendType.DRAROREN_SERVER)
                HelpLink(demoLabel, "https://demo.bookshelf.example") else null,
            if (backendType == BackendType.DRAROREN_SERVER)
                HelpLink(selfHostLabel, "https://www.bookshelf.example/server#install") else null,
        )
    }

    // The lambda that receives scanned QR text. The MutableStates and snackbarHostState are not
    // keys because they are remembered once and stay the same objects. Writes through them
    // therefore still reach the current composition.
    val onSubmit = remember(scope, backendType, backendLabel, authRepository, authViewModel, isEditing, backendManager, existingConfig, navController) {
        { contents: String ->
            handleSubmit(scope, snackbarHostState, backendType, backendLabel, serverUrl, username, selectedTab, email, testResult, testSuccess, isTesting, authRepository, authViewModel, isEditing, backendManager, existingConfig, navController, contents)
        }
    }

    // Read failures from the scanner become snackbar messages through a launched coroutine,
    // because the callback itself cannot suspend.
    val onReadFailed = remember(scope) {
        { message: String -> showQrScannerMessage(scope, snackbarHostState, message) }
    }

    // The scanner is given onSubmit, which parses text as a connect link, and onReadFailed, which
    // only shows a message. The body calls qrScanner.scan() from the QR button.
    val qrScanner = rememberServerQrScanner(onSubmit, onReadFailed)
    // After a magic-link request, wait until the settings hold a new token for this server,
    // then finish the connection.
    LaunchedEffect(otpRequested.value, selectedTab.value, serverUrl.value) {
        // The effect restarts whenever otpRequested, the tab or the URL changes, which cancels any
        // wait in progress. It waits only while the magic-link tab is active and a code has been
        // requested.
        if (selectedTab.value == DrarorenSignInTab.MAGIC_LINK && otpRequested.value) {
            // The same trimming as in the network helpers, so the comparison below uses the URL
            // that a save would store.
            val server = serverUrl.value.trim().trimEnd('/')
            val expectedApi = loginBaseUrl(backendType, server).trimEnd('/')
            // The token already stored for this server is taken as the baseline. An existing
            // connection therefore does not count as the new sign-in; only a different or newly
            // added token ends the wait.
            val tokenBefore = settingsManager.settings.value.connectedBackends
                .firstNotNullOfOrNull { c -> matchingToken(backendType, expectedApi, server, c) }
            // first suspends until a settings emission carries a non-null token for this server
            // that differs from the baseline. If no such emission ever comes, the wait lasts until
            // the effect is cancelled.
            settingsManager.settings
                .map { it.connectedBackends }
                .first { connected ->
                    val token = connected.firstNotNullOfOrNull { c -> matchingToken(backendType, expectedApi, server, c) }
                    token != null && token != tokenBefore
                }
            // The success path here shows the label from displayLabel, not the config's
            // displayName that the other paths use.
            onConnected(snackbarHostState, navController, testSuccess, testResult, backendType.displayLabel())
        }
    }

    // The body receives the raw MutableState objects, not their values, so its lambdas and the
    // coroutines they launch can write back to the shared form state.
    LibrarianScaffold(
        topBar = { ConnectTopBar(isReconnect, backendLabel, navController) },
        snackbarHost = { ConnectSnackbarHost(snackbarHostState) },
    ) { innerPadding ->
        DrarorenBackendAuthConnectBody(isReconnect, backendLabel, backendType, helpTitle, helpSummary, helpSteps, connectionLinks, qrScanner, scope, authRepository, authViewModel, isEditing, backendManager, existingConfig, navController, serverUrl, testResult, testSuccess, defaultUrl, placeholder, isTesting, selectedTab, otpRequested, otpCode, email, snackbarHostState, username, password, innerPadding)
    }
}

internal fun matchingToken(backendType: BackendType, expectedApi: String, server: String, c: BackendConfig): String? = when {
    backendType == BackendType.DRAROREN_SERVER && c is DraroRenServerConfig && c.apiUrl.trimEnd('/') == expectedApi -> c.authToken
    backendType == BackendType.DRAROREN_LITE && c is DraroRenLiteConfig && c.serverUrl.trimEnd('/') == server -> c.authToken
    else -> null
}

// Draroren backends sign in against the normalised API base URL; other backends use the URL as given.
private fun loginBaseUrl(
    type: BackendType,
    trimmedUrl: String,
): String =
    when (type) {
        // Both Draroren types go through normalizeApiBaseUrl. Callers trim the URL and strip
        // trailing slashes before passing it here.
        BackendType.DRAROREN_SERVER,
        BackendType.DRAROREN_LITE,
        -> normalizeApiBaseUrl(trimmedUrl)

        else -> trimmedUrl
    }

/**
 * Wraps the segmented row; enabled is false while a request runs, so the tab cannot change
 * mid-request.
 */
@Composable
private fun DrarorenSignInTabs(
    selectedTab: DrarorenSignInTab,
    onSelectedTabChange: (DrarorenSignInTab) -> Unit,
    enabled: Boolean,
) {
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        SignInTabButtons(selectedTab, onSelectedTabChange, enabled)
    }
}

/**
 * Credential and password inputs shared by the username and e-mail tabs. label and keyboardType
 * decide which of the two the first field is.
 */
@Composable
internal fun PasswordSignInFields(
    label: String,
    keyboardType: KeyboardType,
    credential: String,
    onCredentialChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    isTesting: Boolean,
    onSubmit: () -> Unit,
) {
    // Local to this composable and remembered only while it stays in composition. The password
    // starts hidden and is hidden again after the fields leave and return, for example after a tab
    // change.
    var passwordVisible: Boolean by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // ImeAction.Next moves focus to the password field. Only the password field's Done action
        // submits.
        OutlinedTextField(
            value = credential,
            onValueChange = onCredentialChange,
            label = { Text(label) },
            singleLine = true,
            enabled = !isTesting,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions =
                KeyboardOptions(
                    keyboardType = keyboardType,
                    imeAction = ImeAction.Next,
                ),
        )
        // Done on the password field calls onSubmit directly. The canSubmit check that guards the
        // button is not applied here, so a submit can start with empty fields.
        OutlinedTextField(
            value = password,
            onValueChange = onPasswordChange,
            label = { Text("Password") },
            singleLine = true,
            enabled = !isTesting,
            visualTransformation =
                if (passwordVisible) {
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions =
                KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                ),
            keyboardActions = KeyboardActions(onDone = { onSubmit() }),
            trailingIcon = {
                TextButton(onClick = { passwordVisible = !passwordVisible }) {
                    // The text button only flips passwordVisible, which switches the visual
                    // transformation between masked and plain.
                    Text(if (passwordVisible) "Hide" else "Show")
                }
            },
        )
    }
}

/**
 * Inputs for the two-step code flow. The e-mail field locks once a code is requested, and only
 * then does the code field appear.
 */
@Composable
internal fun MagicLinkSignInFields(
    email: String,
    onEmailChange: (String) -> Unit,
    otpCode: String,
    onOtpCodeChange: (String) -> Unit,
    otpRequested: Boolean,
    isTesting: Boolean,
    onRequestOtp: () -> Unit,
    onVerifyOtp: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val emailKeyboard = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done)
        // Done on the email field requests a code only while none has been requested yet.
        val emailKeyboardActions = KeyboardActions(
            onDone = remember<KeyboardActionScope.() -> Unit>(otpRequested, onRequestOtp) {
                { if (!otpRequested) onRequestOtp() }
            }
        )
        // Disabled once otpRequested is true, so the address cannot drift from the one the code
        // was sent to. A tab switch resets the flag and unlocks it.
        OutlinedTextField(
            value = email,
            onValueChange = onEmailChange,
            label = { Text("Email address") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            enabled = !isTesting && !otpRequested,
            keyboardOptions = emailKeyboard,
            keyboardActions = emailKeyboardActions,
        )
        if (otpRequested) {
            // NumberPassword asks for a digit keyboard with masked entry, and Done on this field
            // runs verification.
            val otpKeyboard = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done)
            val otpKeyboardActions = KeyboardActions(
                onDone = remember<KeyboardActionScope.() -> Unit>(onVerifyOtp) {
                    { onVerifyOtp() }
                }
            )
            OutlinedTextField(
                value = otpCode,
                onValueChange = onOtpCodeChange,
                label = { Text("Verification code") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                enabled = !isTesting,
                keyboardOptions = otpKeyboard,
                keyboardActions = otpKeyboardActions,
            )
        }
    }
}

/**
 * Mirrors each tab's required inputs for the submit button. For example, on MAGIC_LINK with e-mail
 * "a@b" and no code requested it returns true (the send step). After a request with an empty code
 * it returns false until a code is typed. Whitespace-only values count as blank.
 */
private fun DrarorenSignInTab.canSubmit(
    username: String,
    email: String,
    password: String,
    otpRequested: Boolean,
    otpCode: String,
): Boolean = when (this) {
    DrarorenSignInTab.MAGIC_LINK -> email.isNotBlank() && (!otpRequested || otpCode.isNotBlank())
    DrarorenSignInTab.USERNAME   -> username.isNotBlank() && password.isNotBlank()
    DrarorenSignInTab.EMAIL      -> email.isNotBlank() && password.isNotBlank()
}

/**
 * The when has no else branch, so the compiler makes it cover every BackendType. A new type will
 * not compile until it gets a label here.
 */
private fun BackendType.displayLabel(): String = when (this) {
    BackendType.DRAROREN_SERVER -> "Draroren Server"
    BackendType.DRAROREN_LITE   -> "Draroren Lite"
    BackendType.AUDIOBOOKSHELF     -> "Audiobookshelf"
    BackendType.PLEX               -> "Plex"
    BackendType.JELLYFIN           -> "Jellyfin"
    BackendType.GOOGLE_DRIVE       -> "Google Drive"
    BackendType.DROPBOX            -> "Dropbox"
    BackendType.LOCAL_FOLDER       -> "Local Folder Sync"
}

/**
 * Preview with empty fields and no-op callbacks, showing the username variant.
 */
@Preview(showBackground = true)
@Composable
private fun PasswordSignInFieldsPreview() {
    MaterialTheme {
        PasswordSignInFields(
            label = "Username",
            keyboardType = KeyboardType.Text,
            credential = "",
            onCredentialChange = {},
            password = "",
            onPasswordChange = {},
            isTesting = false,
            onSubmit = {},
        )
    }
}

/**
 * Preview in the state after a code request, so the verification code field is visible.
 */
@Preview(showBackground = true)
@Composable
private fun OtpSignInFieldsPreview() {
    MaterialTheme {
        MagicLinkSignInFields(
            email = "reader@example.com",
            onEmailChange = {},
            otpCode = "",
            onOtpCodeChange = {},
            otpRequested = true,
            isTesting = false,
            onRequestOtp = {},
            onVerifyOtp = {},
        )
    }
}

/**
 * Plain read and write wrappers around single MutableState values. Each touches only the state it
 * is given, and writes recompose any composable that reads that state.
 */
private fun readPassword(passwordState: MutableState<String>) = passwordState.value

private fun writePassword(
    passwordState: MutableState<String>,
    value: String,
) { passwordState.value = value }

private fun readOtpCode(otpCodeState: MutableState<String>) = otpCodeState.value

private fun writeOtpCode(
    otpCodeState: MutableState<String>,
    value: String,
) { otpCodeState.value = value }

private fun readOtpRequested(otpRequestedState: MutableState<Boolean>) =
    otpRequestedState.value

private fun writeOtpRequested(
    otpRequestedState: MutableState<Boolean>,
    value: Boolean,
) { otpRequestedState.value = value }

private fun readSelectedTab(selectedTabState: MutableState<DrarorenSignInTab>) =
    selectedTabState.value

private fun writeSelectedTab(
    selectedTabState: MutableState<DrarorenSignInTab>,
    value: DrarorenSignInTab,
) { selectedTabState.value = value }

private fun readIsTesting(isTestingState: MutableState<Boolean>) = isTestingState.value

private fun writeIsTesting(
    isTestingState: MutableState<Boolean>,
    value: Boolean,
) { isTestingState.value = value }

private fun readTestResult(testResultState: MutableState<String?>) = testResultState.value

private fun writeTestResult(
    testResultState: MutableState<String?>,
    value: String?,
) { testResultState.value = value }

private fun readServerUrl(serverUrlState: MutableState<String>) = serverUrlState.value

private fun writeServerUrl(
    serverUrlState: MutableState<String>,
    value: String,
) { serverUrlState.value = value }

private fun writeEmail(
    emailState: MutableState<String>,
    value: String,
) { emailState.value = value }

private fun writeUsername(
    usernameState: MutableState<String>,
    value: String,
) { usernameState.value = value }

private fun isPasswordVisible(passwordVisible: MutableState<Boolean>): Boolean = passwordVisible.value

private fun setPasswordVisible(passwordVisible: MutableState<Boolean>, value: Boolean) {
    passwordVisible.value = value
}

private fun readTestSuccess(testSuccessState: MutableState<Boolean>) = testSuccessState.value

private fun writeTestSuccess(
    testSuccessState: MutableState<Boolean>,
    value: Boolean,
) { testSuccessState.value = value }

/** Shared navigation/snackbar behavior after the connection has been saved and activated. */
private suspend fun onConnected(
    snackbarHostState: SnackbarHostState,
    navController: NavController,
    testSuccessState: MutableState<Boolean>,
    testResultState: MutableState<String?>,
    configDisplayName: String,
) {
    // The result is written before the snackbar, so the result card turns to success while the
    // message shows.
    writeTestSuccess(testSuccessState, true)
    writeTestResult(testResultState, getString("config_connected_success"))
    // showSnackbar suspends until the snackbar is dismissed or times out, so navigation waits for
    // the message to finish.
    snackbarHostState.showSnackbar(getString("config_connected_snackbar", configDisplayName))
    // Two navigateUp calls pop two back-stack entries, leaving this screen and the one below it.
    navController.navigateUp()
    navController.navigateUp()
}

/**
 * Saves the authenticated connection and activates it. For Server backends the external token
 * is also applied to the auth session.
 */
private suspend fun saveAuthenticatedConnection(
    backendType: BackendType,
    hasExistingConfig: Boolean,
    backendManager: BackendManager,
    existingConfig: BackendConfig?,
    serverUrlState: MutableState<String>,
    authViewModel: AuthViewModel,
    snackbarHostState: SnackbarHostState,
    navController: NavController,
    testSuccessState: MutableState<Boolean>,
    testResultState: MutableState<String?>,
    token: String,
    user: String,
) {
    // Lite stores this trimmed URL as is. Server stores the normalised API base from loginBaseUrl,
    // the same form matchingToken compares against.
    val baseUrl = readServerUrl(serverUrlState).trim().trimEnd('/')
    val serverBaseUrl = loginBaseUrl(backendType, baseUrl)
    // Only the two Draroren types build a config. Any other type throws IllegalStateException from
    // error() before anything is saved.
    val config: BackendConfig = when (backendType) {
        BackendType.DRAROREN_SERVER -> DraroRenServerConfig(
            apiUrl = serverBaseUrl,
            authToken = token,
            username = user,
        )
        BackendType.DRAROREN_LITE -> DraroRenLiteConfig(
            serverUrl = baseUrl,
            authToken = token,
            username = user,
        )
        else -> error("Unsupported backend type: $backendType")
    }
    // Reconnect replaces the config with the existing id. Otherwise a new connection is added.
    // Both return a Result whose failure is shown instead of navigating.
    val result = if (hasExistingConfig && existingConfig != null) {
        backendManager.reconnect(existingConfig.id, config)
    } else {
        backendManager.connect(config)
    }
    val error = result.exceptionOrNull()
    if (error == null) {
        // Only after a successful save does a Server backend also get the token applied to the
        // auth session.
        if (backendType == BackendType.DRAROREN_SERVER) {
            authViewModel.handleExternalTokenAuth(token, user)
        }
        onConnected(
            snackbarHostState, navController, testSuccessState, testResultState,
            config.displayName,
        )
    } else {
        // On failure the screen stays open and the error text goes into the result card, so the
        // user can retry.
        writeTestSuccess(testSuccessState, false)
        writeTestResult(testResultState, UserErrors.message(error))
    }
}

// Stores the connection under the username, falling back to the e-mail when the username is missing or blank.
private suspend fun handleAuthResponse(
    backendType: BackendType,
    authViewModel: AuthViewModel,
    hasExistingConfig: Boolean,
    backendManager: BackendManager,
    existingConfig: BackendConfig?,
    serverUrl: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    navController: NavController,
    testSuccess: MutableState<Boolean>,
    testResult: MutableState<String?>,
    authResponse: AuthResponse
) {
    // For Server this runs before the save, so the auth session takes the response even if the
    // save that follows fails.
    if (backendType == BackendType.DRAROREN_SERVER) {
        authViewModel.handleExternalAuthSuccess(authResponse)
    }
    // Example: username "" and email "a@b" gives "a@b". Both null gives "", which is then stored
    // as the config's username.
    val token = authResponse.jwtToken
    val displayName = authResponse.username?.takeIf { it.isNotBlank() }
        ?: authResponse.email
        ?: ""
    saveAuthenticatedConnection(
        backendType, hasExistingConfig, backendManager, existingConfig, serverUrl,
        authViewModel, snackbarHostState, navController, testSuccess, testResult,
        token, displayName
    )
}

/**
 * Verifies a one-time token carried by a QR link rather than a typed code. The request carries
 * only the token, no e-mail or code.
 */
private suspend fun connectWithLoginOtp(
    backendType: BackendType,
    isTesting: MutableState<Boolean>,
    testResult: MutableState<String?>,
    serverUrl: MutableState<String>,
    authRepository: AuthRepository,
    authViewModel: AuthViewModel,
    hasExistingConfig: Boolean,
    backendManager: BackendManager,
    existingConfig: BackendConfig?,
    snackbarHostState: SnackbarHostState,
    navController: NavController,
    testSuccess: MutableState<Boolean>,
    token: String?
) {
    // Marks the screen busy and clears the old result. isTesting is reset at the end on both
    // outcomes, because runCatching turns the request failure into onFailure.
    isTesting.value = true
    testResult.value = null
    val serverUrlStr = serverUrl.value.trim().trimEnd('/')
    val baseUrl = loginBaseUrl(backendType, serverUrlStr)

    // runCatching's onSuccess and onFailure are inline, so the suspending save inside onSuccess
    // runs in this coroutine. Errors thrown there are not caught by this runCatching.
    runCatching {
        authRepository.verifyEmailOtp(
            EmailOtpVerifyRequest(token = token),
            baseUrl
        )
    }.onSuccess { authResponse ->
        handleAuthResponse(
            backendType, authViewModel, hasExistingConfig, backendManager, existingConfig,
            serverUrl, snackbarHostState, navController, testSuccess, testResult, authResponse
        )
    }.onFailure { e ->
        testSuccess.value = false
        // UserErrorContext.SIGN_IN picks the sign-in wording for the error message.
        testResult.value = UserErrors.message(e, UserErrorContext.SIGN_IN)
    }
    isTesting.value = false
}

// Applies the details carried by a scanned connect link to the sign-in form, then starts an
// OTP login and/or saves the authenticated connection.
internal suspend fun applyQrLink(
    backendType: BackendType,
    snackbarHostState: SnackbarHostState,
    backendName: String,
    serverUrl: MutableState<String>,
    username: MutableState<String>,
    selectedTab: MutableState<DrarorenSignInTab>,
    email: MutableState<String>,
    testResult: MutableState<String?>,
    testSuccess: MutableState<Boolean>,
    isTesting: MutableState<Boolean>,
    authRepository: AuthRepository,
    authViewModel: AuthViewModel,
    hasExistingConfig: Boolean,
    backendManager: BackendManager,
    existingConfig: BackendConfig?,
    navController: NavController,
    link: BackendConnectLink,
) {
    // Refuse a code minted for a different backend type before anything else.
    val codeType = link.backendType
    // A link with no backend type is accepted for any screen. Only a link that names a different
    // type is refused, and the form is left untouched.
    if (codeType != null && codeType != backendType) {
        snackbarHostState.showSnackbar(
            getString("auth_qr_mismatch", codeType.displayLabel(), backendName),
        )
        return
    }

    // Fill whichever fields the code carried, leaving the rest as typed.
    link.serverUrl?.let { writeServerUrl(serverUrl, it) }
    // A username switches to the USERNAME tab and an e-mail to MAGIC_LINK. When a link carries
    // both, the e-mail write runs last, so the form ends on MAGIC_LINK with both fields filled.
    link.username?.let {
        writeUsername(username, it)
        writeSelectedTab(selectedTab, DrarorenSignInTab.USERNAME)
    }
    link.email?.let {
        writeEmail(email, it)
        writeSelectedTab(selectedTab, DrarorenSignInTab.MAGIC_LINK)
    }
    // Clear any earlier connection test result.
    writeTestResult(testResult, null)
    // Fields filled from the link would otherwise sit next to a result card from an earlier
    // attempt.
    writeTestSuccess(testSuccess, false)

    // An embedded OTP logs in right away.
    val otpToken = link.otpToken
    // The blank check reads the URL after the link's own URL was written, so a link that carries a
    // URL passes even when the field was empty.
    if (!otpToken.isNullOrBlank()) {
        if (readServerUrl(serverUrl).isBlank()) {
            snackbarHostState.showSnackbar(getString("auth_qr_auth_no_url"))
            return
        }
        connectWithLoginOtp(
            backendType,
            isTesting,
            testResult,
            serverUrl,
            authRepository,
            authViewModel,
            hasExistingConfig,
            backendManager,
            existingConfig,
            snackbarHostState,
            navController,
            testSuccess,
            otpToken,
        )
    }

    // A code that hands over an already-minted token signs in with it.
    val authToken = link.authToken
    // This branch is checked after the OTP login returns, so a link with both an OTP token and an
    // auth token runs both. The stored user name falls back from the link's username to its
    // e-mail, then to "".
    if (authToken.isNullOrBlank()) return
    if (readServerUrl(serverUrl).isBlank()) {
        snackbarHostState.showSnackbar(getString("auth_qr_auth_no_url"))
        return
    }
    saveAuthenticatedConnection(
        backendType,
        hasExistingConfig,
        backendManager,
        existingConfig,
        serverUrl,
        authViewModel,
        snackbarHostState,
        navController,
        testSuccess,
        testResult,
        authToken,
        link.username ?: link.email.orEmpty(),
    )
}

/**
 * Password login for the username and e-mail tabs. Progress and the outcome reach the UI only
 * through the passed states.
 */
internal suspend fun signInWithPassword(
    backendType: BackendType,
    isTesting: MutableState<Boolean>,
    testResult: MutableState<String?>,
    serverUrl: MutableState<String>,
    authRepository: AuthRepository,
    selectedTab: MutableState<DrarorenSignInTab>,
    email: MutableState<String>,
    password: MutableState<String>,
    username: MutableState<String>,
    authViewModel: AuthViewModel,
    hasExistingConfig: Boolean,
    backendManager: BackendManager,
    existingConfig: BackendConfig?,
    snackbarHostState: SnackbarHostState,
    navController: NavController,
    testSuccess: MutableState<Boolean>,
) {
    isTesting.value = true
    testResult.value = null

    // The same trim and normalisation as the other helpers, so password and code logins hit the
    // same base URL for a given field value.
    val trimmedUrl = serverUrl.value.trim().trimEnd('/')
    val baseUrl = loginBaseUrl(backendType, trimmedUrl)
    val result = runCatching {
        // Only the EMAIL tab sends the e-mail field. Any other tab sends the username field. The
        // credential is trimmed but the password is sent as typed.
        if (selectedTab.value == DrarorenSignInTab.EMAIL) {
            authRepository.loginWithEmailPassword(
                EmailPasswordLoginRequest(
                    email = email.value.trim(),
                    password = password.value,
                    deviceName = "${getPlatformName()}_client"
                ),
                baseUrl
            )
        } else {
            authRepository.loginWithUsernamePassword(
                UsernamePasswordLoginRequest(
                    username = username.value.trim(),
                    password = password.value,
                    deviceName = "${getPlatformName()}_client"
                ),
                baseUrl
            )
        }
    }

    // Success goes through handleAuthResponse, which saves, connects and navigates. Failure stays
    // on the screen with a sign-in error message.
    result.onSuccess { response ->
        handleAuthResponse(
            backendType = backendType,
            authViewModel = authViewModel,
            hasExistingConfig = hasExistingConfig,
            backendManager = backendManager,
            existingConfig = existingConfig,
            serverUrl = serverUrl,
            snackbarHostState = snackbarHostState,
            navController = navController,
            testSuccess = testSuccess,
            testResult = testResult,
            authResponse = response
        )
    }.onFailure { error ->
        testSuccess.value = false
        testResult.value = UserErrors.message(error, UserErrorContext.SIGN_IN)
    }
    // Cleared after either outcome, so the inputs and the button re-enable once the attempt ends.
    isTesting.value = false
}

/**
 * A generic single-line field. isPassword masks the text, and useMonospace swaps the font family
 * of bodyMedium while other fields keep the ambient text style.
 */
@Composable
internal fun DrarorenSingleLineField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
    isError: Boolean,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
    useMonospace: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        singleLine = true,
        enabled = enabled,
        isError = isError,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = keyboardOptions,
        textStyle = if (useMonospace) MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace) else LocalTextStyle.current
    )
}

/**
 * A role on the user object wins. Otherwise the role comes from the token's payload, and a missing
 * or unreadable payload falls back to "user".
 */
private fun AuthResponse.resolvedRole(): String {
    val roleFromUser = user?.role?.takeIf { it.isNotBlank() }
    if (roleFromUser != null) return roleFromUser

    // Fall back to the claims in the access token's base64url-encoded payload.
    val payload = accessToken.split('.').getOrNull(1) ?: return "user"
    // Converts base64url to standard base64 and pads to a multiple of four. For example, a
    // 10-character payload gets (10+3)/4*4 = 12 characters, so two "=". A 13-character payload
    // becomes 16, and the decoder rejects it. runCatching then yields null and the role becomes
    // "user".
    val normalized = payload
        .replace('-', '+')
        .replace('_', '/')
        .padEnd((payload.length + 3) / 4 * 4, '=')
    return runCatching {
        Base64.getDecoder().decode(normalized).toString(Charsets.UTF_8)
    }.getOrNull()?.roleFromClaims() ?: "user"
}

private fun String.roleFromClaims(): String {
    // A non-blank top-level "role" string wins. The lazy group stops at the first closing quote,
    // so a value containing an escaped quote is cut short.
    Regex("\"role\"\\s*:\\s*\"(.*?)\"").find(this)?.groupValues?.getOrNull(1)?.takeIf { it.isNotBlank() }?.let { return it }

    // DOT_MATCHES_ALL lets the realm_access object span lines. The group captures the raw text
    // inside the roles array brackets, or "" when none is found.
    val realmRoles = Regex("\"realm_access\"\\s*:\\s*\\{.*?\"roles\"\\s*:\\s*\\[(.*?)\\]", RegexOption.DOT_MATCHES_ALL)
        .find(this)
        ?.groupValues
        ?.getOrNull(1)
        .orEmpty()
    // Only "admin" is picked out of the quoted array entries. For example, ["offline","admin"]
    // gives "admin" and ["editor"] gives "user".
    return Regex("\"(.*?)\"")
        .findAll(realmRoles)
        .mapNotNull { it.groupValues.getOrNull(1)?.takeIf(String::isNotBlank) }
        .firstOrNull { it == "admin" } ?: "user"
}

// Private helpers of the connect screen: the top bar, the snackbar host, the URL text
// and the handlers that reset state when fields change.
private fun showQrScannerMessage(scope: CoroutineScope, snackbarHostState: SnackbarHostState, message: String) {
    // Launches in the given scope so that non-suspending callbacks such as the scanner's can show
    // a message. Each call starts its own coroutine.
    scope.launch { snackbarHostState.showSnackbar(message) }
}

@Composable
private fun ConnectTopBar(
    isReconnect: Boolean,
    backendName: String,
    navController: NavController,
) {
    // The title follows isReconnect: a sign-in-again string, or a formatted connect string naming
    // the backend.
    ExpressivePrimaryTopAppBar(
        title = {
            Text(
                if (isReconnect) stringResource("backend_detail_sign_in_again") else stringResource("config_connect_backend_fmt", backendName),
            )
        },
        navigationIcon = {
            IconButton(onClick = { navController.navigateUp() }) {
                // The back arrow pops one entry, unlike onConnected, which pops two.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
            }
        },
    )
}

@Composable
private fun ConnectSnackbarHost(snackbarHostState: SnackbarHostState) {
    SnackbarHost(snackbarHostState)
}

/**
 * The URL field's reset: changing the address clears the result card and success flag, because
 * they described the old server.
 */
private fun serverUrlChanged(
    serverUrl: MutableState<String>,
    testResult: MutableState<String?>,
    testSuccess: MutableState<Boolean>,
    url: String,
) {
    writeServerUrl(serverUrl, url)
    writeTestResult(testResult, null)
    writeTestSuccess(testSuccess, false)
}

@Composable
private fun DefaultUrlText(defaultUrl: String, placeholder: String) {
    // Shows the placeholder only when defaultUrl is blank, including whitespace-only. The body's
    // own placeholder checks isNotEmpty instead.
    Text(if (defaultUrl.isBlank()) placeholder else defaultUrl)
}

/**
 * A tab change abandons any requested code: the code is cleared and the send step returns,
 * together with the result card.
 */
private fun onTabSelected(
    selectedTab: MutableState<DrarorenSignInTab>,
    otpRequested: MutableState<Boolean>,
    otpCode: MutableState<String>,
    testResult: MutableState<String?>,
    testSuccess: MutableState<Boolean>,
    tab: DrarorenSignInTab,
) {
    writeSelectedTab(selectedTab, tab)
    writeOtpRequested(otpRequested, false)
    writeOtpCode(otpCode, "")
    writeTestResult(testResult, null)
    writeTestSuccess(testSuccess, false)
}

/**
 * Editing the address after a request resets otpRequested, so the next submit sends a fresh code.
 * onEmailChanged below leaves the flag as it is.
 */
private fun onEmailChangedWithOtpReset(
    email: MutableState<String>,
    otpRequested: MutableState<Boolean>,
    testResult: MutableState<String?>,
    value: String,
) {
    writeEmail(email, value)
    writeOtpRequested(otpRequested, false)
    writeTestResult(testResult, null)
}

/**
 * Code, username and password edits only clear the result text. testSuccess keeps its value until
 * the next result sets it.
 */
private fun onOtpCodeChanged(
    otpCode: MutableState<String>,
    testResult: MutableState<String?>,
    value: String,
) {
    writeOtpCode(otpCode, value)
    writeTestResult(testResult, null)
}

private fun onUsernameChanged(
    username: MutableState<String>,
    testResult: MutableState<String?>,
    value: String,
) {
    writeUsername(username, value)
    writeTestResult(testResult, null)
}

private fun onPasswordChanged(
    password: MutableState<String>,
    testResult: MutableState<String?>,
    value: String,
) {
    writePassword(password, value)
    writeTestResult(testResult, null)
}

private fun onEmailChanged(
    email: MutableState<String>,
    testResult: MutableState<String?>,
    value: String,
) {
    writeEmail(email, value)
    writeTestResult(testResult, null)
}

private fun onSecondaryPasswordChanged(
    password: MutableState<String>,
    testResult: MutableState<String?>,
    value: String,
) {
    writePassword(password, value)
    writeTestResult(testResult, null)
}

/**
 * Shows the outcome of the last connection attempt; the icon follows testSuccessState, so that
 * flag must be set together with the result text.
 */
@Composable
private fun TestResultRow(result: String, testSuccessState: MutableState<Boolean>) {
  // A compact icon-and-text form of the result. The icon is a check when testSuccessState is true
  // and an error icon otherwise.
  Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top,
      modifier = Modifier.padding(12.dp),
  ) {
    Icon(
        imageVector = if (testSuccessState.value) Icons.Filled.CheckCircle else Icons.Filled.Error,
        contentDescription = null,
    )
    Text(text = result, style = MaterialTheme.typography.bodySmall)
  }
}

// Starts the flow for the selected tab: verify or request a magic-link code, or sign in with a password.
private fun onConnectClick(
    scope: CoroutineScope,
    selectedTabState: MutableState<DrarorenSignInTab>,
    otpRequestedState: MutableState<Boolean>,
    emailState: MutableState<String>,
    otpCodeState: MutableState<String>,
    authViewModel: AuthViewModel,
    snackbarHostState: SnackbarHostState,
    navController: NavController,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    isTestingState: MutableState<Boolean>,
    testResultState: MutableState<String?>,
    testSuccessState: MutableState<Boolean>,
    backendType: BackendType,
    serverUrlState: MutableState<String>,
    authRepository: AuthRepository,
    hasExistingConfig: Boolean,
    backendManager: BackendManager,
    existingConfig: BackendConfig?,
) {
  // The same branching as the keyboard actions in the fields, so the Done key and the button run
  // the same step for each tab and code state.
  if (selectedTabState.value ==
      DrarorenSignInTab.MAGIC_LINK) {
    // The first press on the magic-link tab requests a code. Once otpRequestedState is true,
    // later presses verify the entered code instead.
    if (otpRequestedState.value) {
      // Each branch is launched and this function returns at once; progress and outcome reach the
      // UI only through the passed states.
      scope.launch {
        verifyMagicLinkCode(
            backendType = backendType,
            isTestingState = isTestingState,
            testResultState = testResultState,
            serverUrlState = serverUrlState,
            authRepository = authRepository,
            emailState = emailState,
            otpCodeState = otpCodeState,
            authViewModel = authViewModel,
            hasExistingConfig = hasExistingConfig,
            backendManager = backendManager,
            existingConfig = existingConfig,
            snackbarHostState = snackbarHostState,
            navController = navController,
            testSuccessState = testSuccessState,
        )
      }
    } else {
      scope.launch {
        requestMagicLinkCode(
            backendType = backendType,
            isTestingState = isTestingState,
            testResultState = testResultState,
            serverUrlState = serverUrlState,
            authRepository = authRepository,
            emailState = emailState,
            otpRequestedState = otpRequestedState,
            testSuccessState = testSuccessState,
        )
      }
    }
  } else {
    scope.launch {
      signInWithPassword(
          backendType, isTestingState, testResultState, serverUrlState, authRepository,
          selectedTabState, emailState, passwordState, usernameState, authViewModel,
          hasExistingConfig, backendManager, existingConfig, snackbarHostState, navController,
          testSuccessState,
      )
    }
  }
}

@Composable
private fun ConnectButtonContent(
    backendType: BackendType,
    isReconnect: Boolean,
    selectedTabState: MutableState<DrarorenSignInTab>,
    otpRequestedState: MutableState<Boolean>,
    isTestingState: MutableState<Boolean>,
) {
  // While a request runs, the button shows a small spinner and a connecting label instead of the
  // backend icon.
  if (isTestingState.value) {
    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
    Spacer(Modifier.width(8.dp))
    Text(stringResource("config_connecting"))
  } else {
    BackendIcon(backendType, modifier = Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    // The checks run in order. MAGIC_LINK before a request shows the send label and after a
    // request the verify label. Other tabs show sign-in-again when isReconnect, or
    // sign-in-and-connect otherwise.
    val label =
        when {
          selectedTabState.value ==
              DrarorenSignInTab.MAGIC_LINK && !otpRequestedState.value ->
              stringResource("backend_auth_send_magic_link")
          selectedTabState.value ==
              DrarorenSignInTab.MAGIC_LINK -> stringResource("backend_auth_verify_and_connect")
          isReconnect -> stringResource("backend_auth_sign_in_again")
          else -> stringResource("backend_auth_sign_in_and_connect")
        }
    Text(label)
  }
}

// This part of the file holds the composables and keyboard actions for the sign-in tabs,
// the password field's visibility toggle, and the magic-link OTP actions. The helpers
// below are declared elsewhere in the file and are only referenced here:
//   private fun isPasswordVisible(passwordVisible: MutableState<Boolean>): Boolean
//   private fun setPasswordVisible(passwordVisible: MutableState<Boolean>, value: Boolean)
@Composable
private fun SingleChoiceSegmentedButtonRowScope.SignInTabButtons(
    selectedTab: DrarorenSignInTab,
    onSelectedTabChange: (DrarorenSignInTab) -> Unit,
    enabled: Boolean,
) {
    // itemShape gets each button's index and the entry count, so the first and last segments take
    // the rounded outer corners. Tabs show in enum declaration order.
    DrarorenSignInTab.entries.forEachIndexed { index, tab ->
        val onClick = remember(onSelectedTabChange, tab) { { onSelectedTabChange(tab) } }
        SegmentedButton(
            selected = selectedTab == tab,
            onClick = onClick,
            shape = SegmentedButtonDefaults.itemShape(index, DrarorenSignInTab.entries.size),
            enabled = enabled,
            label = { Text(tab.label) },
        )
    }
}

@Composable
private fun PasswordSignInFieldsLabel(label: String) {
    Text(label)
}

/**
 * A keyboard-action adapter that ignores its scope and always submits. It adds no canSubmit check.
 */
private fun submitOnDone(
    onSubmit: () -> Unit,
    @Suppress("UNUSED_PARAMETER") keyboardActionScope: KeyboardActionScope,
) {
    onSubmit()
}

@Composable
private fun PasswordVisibilityToggle(passwordVisible: MutableState<Boolean>) {
    // Remembered with no keys. The lambda reads the state at click time, so it still flips the
    // current value on later clicks.
    val onClick = remember { { setPasswordVisible(passwordVisible, !isPasswordVisible(passwordVisible)) } }
    IconButton(
        onClick = onClick,
        content = {
            Icon(
                if (isPasswordVisible(passwordVisible)) {
                    Icons.Default.VisibilityOff
                } else {
                    Icons.Default.Visibility
                },
                contentDescription =
                    stringResource(
                        if (isPasswordVisible(passwordVisible)) {
                            "backend_auth_hide_password_cd"
                        } else {
                            "backend_auth_show_password_cd"
                        },
                    ),
            )
        },
    )
}

/**
 * A second Done after a request does nothing here, which keeps one request per address until
 * otpRequested is reset.
 */
private fun requestOtpOnDone(
    otpRequested: Boolean,
    onRequestOtp: () -> Unit,
    @Suppress("UNUSED_PARAMETER") keyboardActionScope: KeyboardActionScope,
) {
    if (otpRequested) return
    onRequestOtp()
}

/**
 * Verifies without checking that a code was entered. canSubmit guards only the button.
 */
private fun verifyOtpOnDone(
    onVerifyOtp: () -> Unit,
    @Suppress("UNUSED_PARAMETER") keyboardActionScope: KeyboardActionScope,
) {
    onVerifyOtp()
}

// Scrollable body of the connection screen: the intro notice, marketing and help cards, the
// server address field, the QR scan button, the sign-in tabs with their fields, the result
// card and the submit button.
@Composable
private fun DrarorenBackendAuthConnectBody(
    isReconnect: Boolean,
    backendName: String,
    backendType: BackendType,
    helpTitle: String,
    helpSummary: String,
    helpSteps: List<String>,
    connectionLinks: List<HelpLink>,
    qrScanner: ServerQrScanner,
    scope: CoroutineScope,
    authRepository: AuthRepository,
    authViewModel: AuthViewModel,
    hasExistingConfig: Boolean,
    backendManager: BackendManager,
    existingConfig: BackendConfig?,
    navController: NavController,
    serverUrlState: MutableState<String>,
    testResultState: MutableState<String?>,
    testSuccessState: MutableState<Boolean>,
    defaultUrl: String,
    placeholder: String,
    isTestingState: MutableState<Boolean>,
    selectedTabState: MutableState<DrarorenSignInTab>,
    otpRequestedState: MutableState<Boolean>,
    otpCodeState: MutableState<String>,
    emailState: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    padding: PaddingValues
) {
    // Delegated vars read and write the shared MutableState objects, so inline assignments below
    // reach the same state that the launched helpers update.
    var serverUrl by serverUrlState
    var testResult by testResultState
    var testSuccess by testSuccessState
    var isTesting by isTestingState
    var selectedTab by selectedTabState
    var otpRequested by otpRequestedState
    var otpCode by otpCodeState
    var email by emailState
    var username by usernameState
    var password by passwordState
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = if (isReconnect) {
                stringResource("config_reconnect_notice_fmt", backendName)
            } else {
                stringResource("config_connect_notice")
            },
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        BackendMarketingCard(backendType, false)
        ConnectionHelpCard(
            title = helpTitle,
            summary = helpSummary,
            steps = helpSteps,
            connectionLinks = connectionLinks
        )
        // The placeholder shows defaultUrl when it is non-empty. The field stays editable during a
        // request; only the buttons and the sign-in inputs lock.
        OutlinedTextField(
            value = serverUrl,
            onValueChange = {
                serverUrl = it
                testResult = null
                testSuccess = false
            },
            label = { Text(stringResource("config_server_url")) },
            placeholder = { Text(if (defaultUrl.isNotEmpty()) defaultUrl else placeholder) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri)
        )
        // Scanning is blocked while a request runs, so a scanned link cannot start a second
        // attempt at the same time.
        OutlinedButton(
            onClick = { qrScanner.scan() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isTesting
        ) {
            Icon(Icons.Filled.QrCodeScanner, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(stringResource("config_scan_qr"))
        }
        HorizontalDivider()
        // The inline handler resets the OTP step and the result, the same as onTabSelected.
        DrarorenSignInTabs(
            selectedTab = selectedTab,
            onSelectedTabChange = { tab ->
                selectedTab = tab
                otpRequested = false
                otpCode = ""
                testResult = null
                testSuccess = false
            },
            enabled = !isTesting
        )
        // MAGIC_LINK shows the code inputs. The other two tabs share the password fields and
        // differ only in which credential they edit.
        when (selectedTab) {
            DrarorenSignInTab.MAGIC_LINK -> {
                // An e-mail edit also clears otpRequested, which ends the settings wait in the
                // LaunchedEffect and brings back the send step.
                MagicLinkSignInFields(
                    email = email,
                    onEmailChange = { email = it; testResult = null; otpRequested = false },
                    otpCode = otpCode,
                    onOtpCodeChange = { otpCode = it; testResult = null },
                    otpRequested = otpRequested,
                    isTesting = isTesting,
                    onRequestOtp = {
                        scope.launch {
                            requestMagicLinkCode(
                                backendType, isTestingState, testResultState, serverUrlState, authRepository,
                                emailState, otpRequestedState, testSuccessState,
                            )
                        }
                    },
                    onVerifyOtp = {
                        scope.launch {
                            verifyMagicLinkCode(
                                backendType, isTestingState, testResultState, serverUrlState, authRepository,
                                emailState, otpCodeState, authViewModel, hasExistingConfig, backendManager,
                                existingConfig, snackbarHostState, navController, testSuccessState,
                            )
                        }
                    },
                )
            }
            DrarorenSignInTab.USERNAME, DrarorenSignInTab.EMAIL -> {
                // The e-mail tab edits the same email state as the magic-link tab, so an address
                // typed on one tab appears on the other.
                val isEmailTab = selectedTab == DrarorenSignInTab.EMAIL
                PasswordSignInFields(
                    label = stringResource(if (isEmailTab) "auth_email" else "auth_username"),
                    keyboardType = if (isEmailTab) KeyboardType.Email else KeyboardType.Text,
                    credential = if (isEmailTab) email else username,
                    onCredentialChange = { if (isEmailTab) email = it else username = it; testResult = null },
                    password = password,
                    onPasswordChange = { password = it; testResult = null },
                    isTesting = isTesting,
                    onSubmit = {
                        scope.launch {
                            signInWithPassword(
                                backendType, isTestingState, testResultState, serverUrlState, authRepository,
                                selectedTabState, emailState, passwordState, usernameState, authViewModel,
                                hasExistingConfig, backendManager, existingConfig, snackbarHostState,
                                navController, testSuccessState,
                            )
                        }
                    },
                )
            }
        }
        // The card shows while testResult is non-null. Primary container colours mean success and
        // error container colours mean failure, both read from testSuccess.
        testResult?.let { result ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = if (testSuccess) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        MaterialTheme.colorScheme.errorContainer
                    }
                )
            ) {
                Text(
                    text = result,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    color = if (testSuccess) {
                        MaterialTheme.colorScheme.onPrimaryContainer
                    } else {
                        MaterialTheme.colorScheme.onErrorContainer
                    }
                )
            }
        }
        // The submit button runs the step that belongs to the selected tab.
        Button(
            onClick = {
                onConnectClick(
                    scope, selectedTabState, otpRequestedState, emailState, otpCodeState, authViewModel,
                    snackbarHostState, navController, usernameState, passwordState, isTestingState,
                    testResultState, testSuccessState, backendType, serverUrlState, authRepository,
                    hasExistingConfig, backendManager, existingConfig,
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = serverUrl.isNotBlank() &&
                !isTesting &&
                selectedTab.canSubmit(username, email, password, otpRequested, otpCode)
        ) {
            // The content follows isTesting, the tab and otpRequested. The button around it is
            // enabled only with a non-blank URL, no request running, and canSubmit true for the
            // current tab.
            ConnectButtonContent(backendType, isReconnect, selectedTabState, otpRequestedState, isTestingState)
        }
        Spacer(Modifier.height(160.dp))
    }
}

// A scanned QR code: a connect link fills the form (and may sign in); anything else is reported.
private fun handleSubmit(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    backendType: BackendType,
    backendName: String,
    serverUrl: MutableState<String>,
    username: MutableState<String>,
    selectedTab: MutableState<DrarorenSignInTab>,
    email: MutableState<String>,
    testResult: MutableState<String?>,
    testSuccess: MutableState<Boolean>,
    isTesting: MutableState<Boolean>,
    authRepository: AuthRepository,
    authViewModel: AuthViewModel,
    hasExistingConfig: Boolean,
    backendManager: BackendManager,
    existingConfig: BackendConfig?,
    navController: NavController,
    contents: String,
) {
    // Contents that parseBackendConnectLink cannot read give null. Only a snackbar is shown and
    // the form is left unchanged.
    val link = parseBackendConnectLink(contents)
    if (link == null) {
        showQrScannerMessage(scope, snackbarHostState, getString("auth_qr_no_info"))
        return
    }
    // applyQrLink may make network calls and wait on snackbars, so it runs in a launched coroutine
    // and this function returns at once.
    scope.launch {
        applyQrLink(
            backendType, snackbarHostState, backendName, serverUrl, username, selectedTab, email,
            testResult, testSuccess, isTesting, authRepository, authViewModel, hasExistingConfig,
            backendManager, existingConfig, navController, link,
        )
    }
}

// Magic-link step 1: asks the server to email a sign-in code to the address on the form.
internal suspend fun requestMagicLinkCode(
    backendType: BackendType,
    isTestingState: MutableState<Boolean>,
    testResultState: MutableState<String?>,
    serverUrlState: MutableState<String>,
    authRepository: AuthRepository,
    emailState: MutableState<String>,
    otpRequestedState: MutableState<Boolean>,
    testSuccessState: MutableState<Boolean>,
) {
    // The busy flag and the cleared result stay in place until the request finishes either way.
    writeIsTesting(isTestingState, true)
    writeTestResult(testResultState, null)
    val baseUrl = loginBaseUrl(backendType, readServerUrl(serverUrlState).trim().trimEnd('/'))
    runCatching {
        authRepository.requestEmailOtp(EmailOtpRequest(emailState.value.trim()), baseUrl)
    }.onSuccess { response ->
        writeOtpRequested(otpRequestedState, true)
        writeTestSuccess(testSuccessState, true)
        // A blank server message is replaced by a fixed notice. The success colour is used even
        // when the server cannot confirm delivery.
        writeTestResult(testResultState, response.message.ifBlank { "If the email can receive a code, it has been sent." })
    }.onFailure { e ->
        writeTestSuccess(testSuccessState, false)
        // Failure leaves otpRequested as it was, so a first failed request keeps the form on the
        // send step.
        writeTestResult(testResultState, UserErrors.message(e))
    }
    writeIsTesting(isTestingState, false)
}

// Magic-link step 2: verifies the emailed code and saves the signed-in connection.
internal suspend fun verifyMagicLinkCode(
    backendType: BackendType,
    isTestingState: MutableState<Boolean>,
    testResultState: MutableState<String?>,
    serverUrlState: MutableState<String>,
    authRepository: AuthRepository,
    emailState: MutableState<String>,
    otpCodeState: MutableState<String>,
    authViewModel: AuthViewModel,
    hasExistingConfig: Boolean,
    backendManager: BackendManager,
    existingConfig: BackendConfig?,
    snackbarHostState: SnackbarHostState,
    navController: NavController,
    testSuccessState: MutableState<Boolean>,
) {
    // The same busy, clear, request and reset order as requestMagicLinkCode. This one hands a
    // successful response on to handleAuthResponse.
    writeIsTesting(isTestingState, true)
    writeTestResult(testResultState, null)
    val baseUrl = loginBaseUrl(backendType, readServerUrl(serverUrlState).trim().trimEnd('/'))
    runCatching {
        // Both the address and the code are trimmed, so pasted codes with spaces or line breaks
        // around them still match.
        authRepository.verifyEmailOtp(
            EmailOtpVerifyRequest(email = emailState.value.trim(), code = readOtpCode(otpCodeState).trim()),
            baseUrl,
        )
    }.onSuccess { authResponse ->
        handleAuthResponse(
            backendType, authViewModel, hasExistingConfig, backendManager, existingConfig,
            serverUrlState, snackbarHostState, navController, testSuccessState, testResultState, authResponse,
        )
    }.onFailure { e ->
        writeTestSuccess(testSuccessState, false)
        writeTestResult(testResultState, UserErrors.message(e, UserErrorContext.SIGN_IN))
    }
    writeIsTesting(isTestingState, false)
}
