package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.navigation.NavController
import com.draroren.librarian.data.remote.dto.AuthResponse
import com.draroren.librarian.data.remote.dto.EmailPasswordLoginRequest
import com.draroren.librarian.data.remote.dto.UsernamePasswordLoginRequest
import com.draroren.librarian.data.repository.AuthRepository
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.backend.BackendConfig
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.util.UserErrors
import com.draroren.librarian.util.getPlatformName
import java.util.Base64

private suspend fun signInWithPassword(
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
    testSuccess: MutableState<Boolean?>,
) {
    // Clear the previous outcome so a stale message is not shown during a new attempt.
    isTesting.value = true
    testResult.value = null

    val trimmedUrl = serverUrl.value.trim().trimEnd('/')
    val baseUrl = loginBaseUrl(backendType, trimmedUrl)
    // Any login exception becomes a failure shown in testResult instead of propagating.
    val result = runCatching {
        if (selectedTab.value == DrarorenSignInTab.EMAIL) {
            // Email and username are trimmed but the password is sent as typed, so surrounding
            // spaces stay part of it.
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

    result.onSuccess { response ->
        saveAuthenticatedConnection(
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
            response = response
        )
    }.onFailure { error ->
        testSuccess.value = false
        testResult.value = UserErrors.message(error)
    }
    isTesting.value = false
}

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

private fun AuthResponse.resolvedRole(): String {
    // A non-blank role on the response user takes precedence over the token; a blank one counts as
    // absent.
    val roleFromUser = user?.role?.takeIf { it.isNotBlank() }
    if (roleFromUser != null) return roleFromUser

    // Fall back to the claims in the access token's base64url-encoded payload.
    val payload = accessToken.split('.').getOrNull(1) ?: return "user"
    // Map the base64url alphabet to the standard one that Base64.getDecoder() accepts.
    val normalized = payload
        .replace('-', '+')
        .replace('_', '/')
        .padEnd((payload.length + 3) / 4 * 4, '=')
    // A malformed payload makes decode throw; that is caught here and the role falls back to
    // "user".
    return runCatching {
        Base64.getDecoder().decode(normalized).toString(Charsets.UTF_8)
    }.getOrNull()?.roleFromClaims() ?: "user"
}

private fun String.roleFromClaims(): String {
    // The first non-blank "role" string value found anywhere in the claims wins over realm roles.
    Regex("\"role\"\\s*:\\s*\"(.*?)\"").find(this)?.groupValues?.getOrNull(1)?.takeIf { it.isNotBlank() }?.let { return it }

    val realmRoles = Regex("\"realm_access\"\\s*:\\s*\\{.*?\"roles\"\\s*:\\s*\\[(.*?)\\]", RegexOption.DOT_MATCHES_ALL)
        .find(this)
        ?.groupValues
        ?.getOrNull(1)
        .orEmpty()
    // Only "admin" is taken from realm_access roles; other roles, an empty list or no realm_access
    // give "user".
    val realmRole = Regex("\"(.*?)\"")
        .findAll(realmRoles)
        .mapNotNull { it.groupValues.getOrNull(1)?.takeIf(String::isNotBlank) }
        .firstOrNull { it == "admin" } ?: "user"

    return realmRole
}
