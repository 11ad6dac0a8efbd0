package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.backend.BackendType

/**
 * The caller holds all state, and this composable only reports edits and actions.
 */
@Composable
private fun MagicLinkSignInFields(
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
        // Disabled while testing and once a code is requested. The address can't be edited until
        // the caller resets otpRequested.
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
        // The code field exists only after a request, so otpCode is never shown or edited before
        // that.
        if (otpRequested) {
            // NumberPassword gives a numeric keypad and masks the typed code.
            val otpKeyboard = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done)
            // Done here calls onVerifyOtp directly and does not check canSubmit, so a blank code
            // can reach the verify callback. The lambda is rebuilt only when onVerifyOtp changes.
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
 * isNotBlank treats whitespace-only input as empty, so "  " cannot be submitted.
 */
private fun DrarorenSignInTab.canSubmit(
    username: String,
    email: String,
    password: String,
    otpRequested: Boolean,
    otpCode: String,
): Boolean = when (this) {
    // Magic link needs only the email before a code is requested, then the code too. Blank email
    // is false; with otpRequested true and otpCode "" it is also false.
    DrarorenSignInTab.MAGIC_LINK -> email.isNotBlank() && (!otpRequested || otpCode.isNotBlank())
    DrarorenSignInTab.USERNAME   -> username.isNotBlank() && password.isNotBlank()
    DrarorenSignInTab.EMAIL      -> email.isNotBlank() && password.isNotBlank()
}

/**
 * The when is exhaustive, so a new BackendType won't compile until it gets a label here.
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

@Preview(showBackground = true)
@Composable
private fun PasswordSignInFieldsPreview() {
    MaterialTheme {
        PasswordSignInFields(
            username = "",
            onUsernameChange = {},
            password = "",
            onPasswordChange = {},
            isTesting = false,
            onSignIn = {},
        )
    }
}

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
