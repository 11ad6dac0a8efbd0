package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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

/**
 * Shows the outcome of the last connection attempt; the icon follows testSuccessDelegate, so that
 * flag must be set together with the result text.
 */
@Composable
private fun TestResultRow(result: String, testSuccessDelegate: MutableState<Boolean>) {
  // Top alignment keeps the icon beside the first line when a long result wraps.
  Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top,
      modifier = Modifier.padding(12.dp),
  ) {
    // No content description, because the icon only repeats what the adjacent text says and screen
    // readers can skip it.
    Icon(
        imageVector = if (testSuccessDelegate.value) Icons.Filled.CheckCircle else Icons.Filled.Error,
        contentDescription = null,
    )
    Text(text = result, style = MaterialTheme.typography.bodySmall)
  }
}

// Starts the flow for the selected tab: verify or request a magic-link code, or sign in with a password.
private fun onConnectClick(
    scope: CoroutineScope,
    selectedTabDelegate: MutableState<DrarorenSignInTab>,
    otpRequestedDelegate: MutableState<Boolean>,
    emailDelegate: MutableState<String>,
    otpCodeDelegate: MutableState<String>,
    authViewModel: AuthViewModel,
    snackbarHostState: SnackbarHostState,
    navController: NavController,
    usernameDelegate: MutableState<String>,
    passwordDelegate: MutableState<String>,
    isTestingDelegate: MutableState<Boolean>,
    testResultDelegate: MutableState<String>,
    testSuccessDelegate: MutableState<Boolean>,
    backendType: BackendType,
    serverUrlDelegate: MutableState<String>,
    authRepository: AuthRepository,
    hasExistingConfig: Boolean,
    backendManager: BackendManager,
    existingConfig: BackendConfig?,
) {
  // Any tab other than MAGIC_LINK falls through to password sign-in.
  if (selectedTabDelegate.value ==
      DrarorenSignInTab.MAGIC_LINK) {
    // The first press on the magic-link tab requests a code. Once otpRequestedDelegate is true,
    // later presses verify the entered code instead.
    if (otpRequestedDelegate.value) {
      // Each branch is launched and this function returns at once; progress and outcome reach the
      // UI only through the passed delegates.
      scope.launch {
        verifyMagicLinkCode(
            backendType = backendType,
            isTestingDelegate = isTestingDelegate,
            testResultDelegate = testResultDelegate,
            serverUrlDelegate = serverUrlDelegate,
            authRepository = authRepository,
            emailDelegate = emailDelegate,
            otpCodeDelegate = otpCodeDelegate,
            authViewModel = authViewModel,
            hasExistingConfig = hasExistingConfig,
            backendManager = backendManager,
            existingConfig = existingConfig,
            snackbarHostState = snackbarHostState,
            navController = navController,
            testSuccessDelegate = testSuccessDelegate,
        )
      }
    } else {
      scope.launch {
        requestMagicLinkCode(
            backendType = backendType,
            isTestingDelegate = isTestingDelegate,
            testResultDelegate = testResultDelegate,
            serverUrlDelegate = serverUrlDelegate,
            authRepository = authRepository,
            emailDelegate = emailDelegate,
            otpRequestedDelegate = otpRequestedDelegate,
            testSuccessDelegate = testSuccessDelegate,
        )
      }
    }
  } else {
    scope.launch {
      signInWithPassword(
          backendType = backendType,
          isTestingDelegate = isTestingDelegate,
          testResultDelegate = testResultDelegate,
          serverUrlDelegate = serverUrlDelegate,
          authRepository = authRepository,
          selectedTabDelegate = selectedTabDelegate,
          emailDelegate = emailDelegate,
          passwordDelegate = passwordDelegate,
          usernameDelegate = usernameDelegate,
          authViewModel = authViewModel,
          hasExistingConfig = hasExistingConfig,
          backendManager = backendManager,
          existingConfig = existingConfig,
          snackbarHostState = snackbarHostState,
          navController = navController,
          testSuccessDelegate = testSuccessDelegate,
      )
    }
  }
}

/**
 * The label must stay in step with the branching in onConnectClick, so it names the action a press
 * will start.
 */
@Composable
private fun ConnectButtonContent(
    backendType: BackendType,
    isReconnect: Boolean,
    selectedTabDelegate: MutableState<DrarorenSignInTab>,
    otpRequestedDelegate: MutableState<Boolean>,
    isTestingDelegate: MutableState<Boolean>,
) {
  // While testing, the spinner replaces the icon and label; it keeps the icon's 20dp size and 8dp
  // gap so the leading element does not shift.
  if (isTestingDelegate.value) {
    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
    Spacer(Modifier.width(8.dp))
    Text(stringResource("config_connecting"))
  } else {
    BackendIcon(backendType, modifier = Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    val label =
        when {
          // Order matters here: this case must precede the plain MAGIC_LINK case, which would
          // otherwise catch both states.
          selectedTabDelegate.value ==
              DrarorenSignInTab.MAGIC_LINK && !otpRequestedDelegate.value ->
              stringResource("backend_auth_send_magic_link")
          selectedTabDelegate.value ==
              DrarorenSignInTab.MAGIC_LINK -> stringResource("backend_auth_verify_and_connect")
          // isReconnect changes only the password-tab label; magic-link labels ignore it.
          isReconnect -> stringResource("backend_auth_sign_in_again")
          else -> stringResource("backend_auth_sign_in_and_connect")
        }
    Text(label)
  }
}
