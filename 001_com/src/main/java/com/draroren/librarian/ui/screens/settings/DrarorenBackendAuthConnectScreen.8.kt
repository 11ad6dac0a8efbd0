package com.draroren.librarian.ui.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Private helpers of the connect screen: the top bar, the snackbar host, the URL text
// and the handlers that reset state when fields change.
private fun showQrScannerMessage(scope: CoroutineScope, snackbarHostState: SnackbarHostState, message: String) {
    // showSnackbar suspends until the snackbar is dismissed, so it runs in its own coroutine and
    // the caller returns at once. Calls made while one is showing wait in turn.
    scope.launch { snackbarHostState.showSnackbar(message) }
}

@Composable
private fun ConnectTopBar(
    isReconnect: Boolean,
    backendName: String,
    navController: NavController,
) {
    ExpressivePrimaryTopAppBar(
        title = {
            Text(
                if (isReconnect) stringResource("backend_detail_sign_in_again") else stringResource("config_connect_backend_fmt", backendName),
            )
        },
        navigationIcon = {
            IconButton(onClick = { navController.navigateUp() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
            }
        },
    )
}

@Composable
private fun ConnectSnackbarHost(snackbarHostState: SnackbarHostState) {
    SnackbarHost(snackbarHostState)
}

private fun serverUrlChanged(
    serverUrl: MutableState<String>,
    testResult: MutableState<String?>,
    testSuccess: MutableState<Boolean>,
    url: String,
) {
    // A new URL invalidates the earlier test, so both its message and its success flag are
    // cleared.
    setServerUrl(serverUrl, url)
    setTestResult(testResult, null)
    setTestSuccess(testSuccess, false)
}

@Composable
private fun DefaultUrlText(defaultUrl: String, placeholder: String) {
    // A blank or whitespace-only default shows the placeholder instead.
    Text(if (defaultUrl.isBlank()) placeholder else defaultUrl)
}

private fun onTabSelected(
    selectedTab: MutableState<DrarorenSignInTab>,
    otpRequested: MutableState<Boolean>,
    otpCode: MutableState<String>,
    testResult: MutableState<String?>,
    testSuccess: MutableState<Boolean>,
    tab: DrarorenSignInTab,
) {
    setSelectedTab(selectedTab, tab)
    // Switching tabs drops OTP progress and any entered code, so each tab starts fresh.
    setOtpRequested(otpRequested, false)
    setOtpCode(otpCode, "")
    setTestResult(testResult, null)
    setTestSuccess(testSuccess, false)
}

private fun onEmailChangedWithOtpReset(
    email: MutableState<String>,
    otpRequested: MutableState<Boolean>,
    testResult: MutableState<String?>,
    value: String,
) {
    setEmail(email, value)
    // An OTP requested for the previous address no longer applies, so the request step must be
    // repeated.
    setOtpRequested(otpRequested, false)
    setTestResult(testResult, null)
}

private fun onOtpCodeChanged(
    otpCode: MutableState<String>,
    testResult: MutableState<String?>,
    value: String,
) {
    setOtpCode(otpCode, value)
    setTestResult(testResult, null)
}

private fun onUsernameChanged(
    username: MutableState<String>,
    testResult: MutableState<String?>,
    value: String,
) {
    setUsername(username, value)
    setTestResult(testResult, null)
}

private fun onPasswordChanged(
    password: MutableState<String>,
    testResult: MutableState<String?>,
    value: String,
) {
    setPassword(password, value)
    setTestResult(testResult, null)
}

private fun onEmailChanged(
    email: MutableState<String>,
    testResult: MutableState<String?>,
    value: String,
) {
    setEmail(email, value)
    setTestResult(testResult, null)
}

private fun onSecondaryPasswordChanged(
    password: MutableState<String>,
    testResult: MutableState<String?>,
    value: String,
) {
    // This writes the same password state as onPasswordChanged and likewise clears only the
    // message.
    setPassword(password, value)
    setTestResult(testResult, null)
}
