package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.data.repository.AuthRepository
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.backend.BackendConfig
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    connectionLinks: List<ConnectionDeepLink>,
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
    // These delegates read and write the caller's MutableState objects, so all screen state is
    // owned by the caller, and a callback reads the value current when it runs, not when it was
    // built.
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
    // Order matters here: the first padding applies the scaffold insets outside the scroll area,
    // and the 16dp padding after verticalScroll scrolls along with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The reconnect notice names the backend being reconnected; a first connection shows the
        // general notice.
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
        // Any edit to the address clears the previous result so a message about one server is
        // never shown next to another.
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
        // Scanning is blocked while a request runs so the address cannot change under an in-flight
        // request.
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
        // Switching tabs clears the OTP step, the typed code and the last result. The username,
        // email and password are kept.
        DrarorenSignInTabs(
            selectedTab = selectedTab,
            onTabSelected = { tab ->
                selectedTab = tab
                otpRequested = false
                otpCode = ""
                testResult = null
                testSuccess = false
            },
            enabled = !isTesting
        )
        when (selectedTab) {
            DrarorenSignInTab.MAGIC_LINK -> {
                // Changing the email drops back to the request step, so a code is never verified
                // against an address it was not requested for. The typed code itself is kept.
                MagicLinkSignInFields(
                    email = email,
                    onEmailChange = { email = it; testResult = null; otpRequested = false },
                    code = otpCode,
                    onCodeChange = { otpCode = it; testResult = null },
                    otpRequested = otpRequested,
                    isLoading = isTesting,
                    onRequestCode = {
                        scope.launch {
                            // isTesting disables the inputs and both buttons for the whole request
                            // and is cleared after either result branch.
                            isTesting = true
                            testResult = null
                            testSuccess = false
                            // The field keeps the text as typed; only the normalized form is sent
                            // and stored in the config.
                            val normalizedUrl = normalizeServerUrl(serverUrl)
                            when (val result = authRepository.requestEmailCode(backendType, normalizedUrl, email)) {
                                is Result.Success -> {
                                    // A successful code request moves the tab to the verify step
                                    // and shows its message in the success colours.
                                    otpRequested = true
                                    testSuccess = true
                                    // When the server sends no message, this neutral text is shown
                                    // instead; the request still counts as a success.
                                    testResult = result.data.message
                                        ?: "If the email can receive a code, it has been sent."
                                }
                                is Result.Error -> {
                                    testSuccess = false
                                    testResult = result.message
                                }
                            }
                            isTesting = false
                        }
                    },
                    onVerifyCode = {
                        scope.launch {
                            isTesting = true
                            testResult = null
                            testSuccess = false
                            val normalizedUrl = normalizeServerUrl(serverUrl)
                            when (
                                val result = authRepository.verifyEmailCode(
                                    backendType = backendType,
                                    serverUrl = normalizedUrl,
                                    email = email,
                                    code = otpCode
                                )
                            ) {
                                is Result.Success -> {
                                    // Reconnecting keeps the existing config id; a new id is
                                    // generated only when no config exists. The display name is
                                    // fixed per backend type, and because the when covers every
                                    // BackendType, adding a type fails to compile until it gets a
                                    // name here.
                                    val sessionMode = backendManager.getSessionModeForBackendType(backendType)
                                    val newConfig = BackendConfig(
                                        id = existingConfig?.id ?: backendManager.generateBackendId(),
                                        serverUrl = normalizedUrl,
                                        backendType = backendType,
                                        displayName = when (backendType) {
                                            BackendType.AUDIOBOOKSHELF -> "Audiobookshelf"
                                            BackendType.ABS_AGG -> "Aggregated Libraries"
                                            BackendType.PUSHAUDIO -> "PushAudio"
                                        },
                                        isActive = true,
                                        sessionMode = sessionMode
                                    )
                                    // setup is completed before the snackbar, and showSnackbar
                                    // suspends until the snackbar is dismissed or times out, so
                                    // navigation waits for it.
                                    authViewModel.completeInitialSetup(newConfig, result.data)
                                    snackbarHostState.showSnackbar("Connected")
                                    navController.navigateAfterBackendSetup(hasExistingConfig)
                                }
                                is Result.Error -> {
                                    testSuccess = false
                                    testResult = result.message
                                }
                            }
                            isTesting = false
                        }
                    }
                )
            }
            DrarorenSignInTab.USERNAME -> {
                PasswordSignInFields(
                    usernameLabel = stringResource("auth_username"),
                    usernameKeyboardType = KeyboardType.Text,
                    username = username,
                    onUsernameChange = { username = it; testResult = null },
                    password = password,
                    onPasswordChange = { password = it; testResult = null },
                    isLoading = isTesting,
                    onSubmit = {
                        scope.launch {
                            isTesting = true
                            testResult = null
                            testSuccess = false
                            val normalizedUrl = normalizeServerUrl(serverUrl)
                            // selectedTab is read when the button is pressed, so on this tab the
                            // username is sent. No two-factor code is ever sent from this screen.
                            when (val result = backendType.signInPassword(
                                authRepository = authRepository,
                                serverUrl = normalizedUrl,
                                usernameOrEmail = if (selectedTab == DrarorenSignInTab.EMAIL) email else username,
                                password = password,
                                pushAudioTwoFactorCode = null
                            )) {
                                is Result.Success -> {
                                    val sessionMode = backendManager.getSessionModeForBackendType(backendType)
                                    val newConfig = BackendConfig(
                                        id = existingConfig?.id ?: backendManager.generateBackendId(),
                                        serverUrl = normalizedUrl,
                                        backendType = backendType,
                                        displayName = when (backendType) {
                                            BackendType.AUDIOBOOKSHELF -> "Audiobookshelf"
                                            BackendType.ABS_AGG -> "Aggregated Libraries"
                                            BackendType.PUSHAUDIO -> "PushAudio"
                                        },
                                        isActive = true,
                                        sessionMode = sessionMode
                                    )
                                    authViewModel.completeInitialSetup(newConfig, result.data)
                                    snackbarHostState.showSnackbar("Connected")
                                    navController.navigateAfterBackendSetup(hasExistingConfig)
                                }
                                is Result.Error -> {
                                    testSuccess = false
                                    testResult = result.message
                                }
                            }
                            isTesting = false
                        }
                    }
                )
            }
            DrarorenSignInTab.EMAIL -> {
                // The EMAIL tab edits the same email state as the magic-link tab, so an address
                // typed on one tab shows up on the other.
                PasswordSignInFields(
                    usernameLabel = stringResource("auth_email"),
                    usernameKeyboardType = KeyboardType.Email,
                    username = email,
                    onUsernameChange = { email = it; testResult = null },
                    password = password,
                    onPasswordChange = { password = it; testResult = null },
                    isLoading = isTesting,
                    onSubmit = {
                        scope.launch {
                            isTesting = true
                            testResult = null
                            testSuccess = false
                            val normalizedUrl = normalizeServerUrl(serverUrl)
                            when (val result = backendType.signInPassword(
                                authRepository = authRepository,
                                serverUrl = normalizedUrl,
                                usernameOrEmail = if (selectedTab == DrarorenSignInTab.EMAIL) email else username,
                                password = password,
                                pushAudioTwoFactorCode = null
                            )) {
                                is Result.Success -> {
                                    val sessionMode = backendManager.getSessionModeForBackendType(backendType)
                                    val newConfig = BackendConfig(
                                        id = existingConfig?.id ?: backendManager.generateBackendId(),
                                        serverUrl = normalizedUrl,
                                        backendType = backendType,
                                        displayName = when (backendType) {
                                            BackendType.AUDIOBOOKSHELF -> "Audiobookshelf"
                                            BackendType.ABS_AGG -> "Aggregated Libraries"
                                            BackendType.PUSHAUDIO -> "PushAudio"
                                        },
                                        isActive = true,
                                        sessionMode = sessionMode
                                    )
                                    authViewModel.completeInitialSetup(newConfig, result.data)
                                    snackbarHostState.showSnackbar("Connected")
                                    navController.navigateAfterBackendSetup(hasExistingConfig)
                                }
                                is Result.Error -> {
                                    testSuccess = false
                                    testResult = result.message
                                }
                            }
                            isTesting = false
                        }
                    }
                )
            }
        }
        // The card appears only when there is a message; its colours follow testSuccess, so an
        // error and a sent code look different.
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
        // Each branch repeats the action of the matching field callback above, so a change to one
        // flow has to be made in both places.
        Button(
            onClick = {
                // The submit button runs the step that belongs to the selected tab.
                when {
                    // This branch must stay above the next one, which matches any MAGIC_LINK
                    // state; swapped, the first press would try to verify an empty code.
                    selectedTab == DrarorenSignInTab.MAGIC_LINK && !otpRequested -> scope.launch {
                        isTesting = true
                        testResult = null
                        testSuccess = false
                        val normalizedUrl = normalizeServerUrl(serverUrl)
                        when (val result = authRepository.requestEmailCode(backendType, normalizedUrl, email)) {
                            is Result.Success -> {
                                otpRequested = true
                                testSuccess = true
                                testResult = result.data.message
                                    ?: "If the email can receive a code, it has been sent."
                            }
                            is Result.Error -> {
                                testSuccess = false
                                testResult = result.message
                            }
                        }
                        isTesting = false
                    }
                    // Reached only after a code was requested; it verifies the typed code and on
                    // success saves the config the same way as password sign-in.
                    selectedTab == DrarorenSignInTab.MAGIC_LINK -> scope.launch {
                        isTesting = true
                        testResult = null
                        testSuccess = false
                        val normalizedUrl = normalizeServerUrl(serverUrl)
                        when (
                            val result = authRepository.verifyEmailCode(
                                backendType = backendType,
                                serverUrl = normalizedUrl,
                                email = email,
                                code = otpCode
                            )
                        ) {
                            is Result.Success -> {
                                val sessionMode = backendManager.getSessionModeForBackendType(backendType)
                                val newConfig = BackendConfig(
                                    id = existingConfig?.id ?: backendManager.generateBackendId(),
                                    serverUrl = normalizedUrl,
                                    backendType = backendType,
                                    displayName = when (backendType) {
                                        BackendType.AUDIOBOOKSHELF -> "Audiobookshelf"
                                        BackendType.ABS_AGG -> "Aggregated Libraries"
                                        BackendType.PUSHAUDIO -> "PushAudio"
                                    },
                                    isActive = true,
                                    sessionMode = sessionMode
                                )
                                authViewModel.completeInitialSetup(newConfig, result.data)
                                snackbarHostState.showSnackbar("Connected")
                                navController.navigateAfterBackendSetup(hasExistingConfig)
                            }
                            is Result.Error -> {
                                testSuccess = false
                                testResult = result.message
                            }
                        }
                        isTesting = false
                    }
                    else -> scope.launch {
                        isTesting = true
                        testResult = null
                        testSuccess = false
                        val normalizedUrl = normalizeServerUrl(serverUrl)
                        when (
                            val authResult = backendType.signInPassword(
                                authRepository = authRepository,
                                serverUrl = normalizedUrl,
                                usernameOrEmail = if (selectedTab == DrarorenSignInTab.EMAIL) email else username,
                                password = password,
                                pushAudioTwoFactorCode = null
                            )
                        ) {
                            is Result.Success -> {
                                val sessionMode = backendManager.getSessionModeForBackendType(backendType)
                                val newConfig = BackendConfig(
                                    id = existingConfig?.id ?: backendManager.generateBackendId(),
                                    serverUrl = normalizedUrl,
                                    backendType = backendType,
                                    displayName = when (backendType) {
                                        BackendType.AUDIOBOOKSHELF -> "Audiobookshelf"
                                        BackendType.ABS_AGG -> "Aggregated Libraries"
                                        BackendType.PUSHAUDIO -> "PushAudio"
                                    },
                                    isActive = true,
                                    sessionMode = sessionMode
                                )
                                authViewModel.completeInitialSetup(newConfig, authResult.data)
                                snackbarHostState.showSnackbar("Connected")
                                navController.navigateAfterBackendSetup(hasExistingConfig)
                            }
                            is Result.Error -> {
                                testSuccess = false
                                testResult = authResult.message
                            }
                        }
                        isTesting = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = serverUrl.isNotBlank() &&
                !isTesting &&
                canSubmit(selectedTab, username, email, password, otpRequested, otpCode)
        ) {
            // While a request runs, the spinner replaces the icon and label, and the button keeps
            // its size.
            if (isTesting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp
                )
            } else {
                Icon(Icons.Filled.Link, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(
                    when {
                        // The reconnect label takes precedence over the magic-link step labels and
                        // the per-backend labels.
                        isReconnect -> stringResource("config_reconnect")
                        selectedTab == DrarorenSignInTab.MAGIC_LINK && !otpRequested ->
                            stringResource("config_connect_step1")
                        selectedTab == DrarorenSignInTab.MAGIC_LINK -> stringResource("config_connect_step2")
                        backendType == BackendType.ABS_AGG -> stringResource("config_connect_abs_agg")
                        else -> stringResource("config_connect_audiobookshelf")
                    }
                )
            }
        }
        // Leaves 160dp of scrollable space below the submit button.
        Spacer(Modifier.height(160.dp))
    }
}
