package com.draroren.librarian.ui.screens.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavController
import com.draroren.librarian.data.repository.AuthRepository
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.backend.DraroRenLiteConfig
import com.draroren.librarian.domain.backend.DraroRenServerConfig
import com.draroren.librarian.domain.backend.BackendConfig
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.backend.serverSiteUrl
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.koin.compose.koinInject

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
    // Unlike isReconnect, which a caller may override, this always follows existingConfig.
    val isEditing = existingConfig != null
    val backendLabel = when (backendType) {
        BackendType.DRAROREN_SERVER -> "Draroren Server"
        BackendType.DRAROREN_LITE -> "Draroren Lite"
        else -> "Draroren"
    }
    val serverUrl = remember { mutableStateOf(initialUrl) }
    val username = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val otpCode = remember { mutableStateOf("") }
    val otpRequested = remember { mutableStateOf(false) }
    val selectedTab = remember { mutableStateOf(DrarorenSignInTab.MAGIC_LINK) }
    val isTesting = remember { mutableStateOf(false) }
    val testResult = remember { mutableStateOf<String?>(null) }
    val testSuccess = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val demoLabel = stringResource("backend_server_connect_help_link_demo")
    val selfHostLabel = stringResource("backend_server_connect_help_link_self_host")

    // Help links: this server, the default server (when it differs), and for Draroren Server
    // the public demo and the self-host install docs.
    val connectionLinks = remember(serverUrl.value, defaultUrl, backendType) {
        // Links whose site URL cannot be derived are dropped, and the default server is left out
        // when it equals this server.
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

    val onSubmit = remember(scope, backendType, backendLabel, authRepository, authViewModel, isEditing, backendManager, existingConfig, navController) {
        { contents: String ->
            handleSubmit(scope, snackbarHostState, backendType, backendLabel, serverUrl, username, selectedTab, email, testResult, testSuccess, isTesting, authRepository, authViewModel, isEditing, backendManager, existingConfig, navController, contents)
        }
    }

    val onReadFailed = remember(scope) {
        { message: String -> handleQrScanned(scope, snackbarHostState, message) }
    }

    val qrScanner = rememberServerQrScanner(onSubmit, onReadFailed)
    // After a magic-link request, wait until the settings hold a new token for this server,
    // then finish the connection.
    LaunchedEffect(otpRequested.value, selectedTab.value, serverUrl.value) {
        if (selectedTab.value == DrarorenSignInTab.MAGIC_LINK && otpRequested.value) {
            val server = serverUrl.value.trim().trimEnd('/')
            val expectedApi = loginBaseUrl(backendType, server).trimEnd('/')
            // Snapshot taken before waiting, so the wait below can tell a new token from one that
            // was already saved.
            val tokenBefore = settingsManager.settings.value.connectedBackends
                .firstNotNullOfOrNull { c -> matchingToken(backendType, expectedApi, server, c) }
            settingsManager.settings
                .map { it.connectedBackends }
                .first { connected ->
                    val token = connected.firstNotNullOfOrNull { c -> matchingToken(backendType, expectedApi, server, c) }
                    // A token already stored before the request does not count, so reconnecting to
                    // the same server waits for a fresh token rather than finishing at once.
                    token != null && token != tokenBefore
                }
            // Runs only after a matching token appears; if the screen leaves first, the effect is
            // cancelled and this never runs.
            onConnected(snackbarHostState, navController, testSuccess, testResult, displayLabel(backendType))
        }
    }

    LibrarianScaffold(
        topBar = { topBarContent(isReconnect, backendLabel, navController) },
        snackbarHost = { snackbarContent(snackbarHostState) },
    ) { innerPadding ->
        bodyContent(isReconnect, backendLabel, backendType, helpTitle, helpSummary, helpSteps, connectionLinks, qrScanner, scope, authRepository, authViewModel, isEditing, backendManager, existingConfig, navController, serverUrl, testResult, testSuccess, defaultUrl, placeholder, isTesting, selectedTab, otpRequested, otpCode, email, snackbarHostState, username, password, innerPadding)
    }
}

/**
 * Returns the stored token only when the config's type matches backendType and its URL matches;
 * otherwise null.
 */
private fun matchingToken(backendType: BackendType, expectedApi: String, server: String, c: BackendConfig): String? = when {
    // Server configs match on their API URL against the login base URL, and Lite configs match on
    // the site URL itself.
    backendType == BackendType.DRAROREN_SERVER && c is DraroRenServerConfig && c.apiUrl.trimEnd('/') == expectedApi -> c.authToken
    backendType == BackendType.DRAROREN_LITE && c is DraroRenLiteConfig && c.serverUrl.trimEnd('/') == server -> c.authToken
    else -> null
}
