/*
 * Shows a Dropbox sign-in button that runs the injected auth client's sign-in on a coroutine,
 * swaps its icon for a spinner while the call is pending, and reports either the token triple or
 * an error message to the caller.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.draroren.librarian.domain.auth.DropboxAuthClient
import com.draroren.librarian.ui.util.stringResource

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

/**
 * "Sign in to Dropbox" button. Runs the sign-in through [DropboxAuthClient]
 * and hands the resulting tokens back via [onTokens], or the error message via
 * [onError]. Hidden entirely when Dropbox isn't available.
 */
@Composable
fun DropboxSignInButton(
    onTokens: (accessToken: String, refreshToken: String, expiresAtEpochMs: Long) -> Unit,
    onError: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val authClient = koinInject<DropboxAuthClient>()
    val scope = rememberCoroutineScope()
    // Set only by the click handler and reset once signIn returns; while true the button is
    // disabled, so extra taps cannot start a second sign-in.
    var isBusy by remember { mutableStateOf(false) }

    // The state calls above always run before this check, so composition order stays the same
    // whether or not the button shows; an unavailable client emits nothing.
    if (!authClient.isAvailable()) return

    Button(
        enabled = !isBusy,
        onClick = {
            isBusy = true
            scope.launch {
                val result = authClient.signIn(null)
                isBusy = false
                // A null result and a non-success result both go to onError, and a missing error
                // text falls back to the fixed message.
                if (result != null && result.isSuccess) {
                    onTokens(result.accessToken, result.refreshToken, result.expiresAtEpochMs)
                } else {
                    onError(result?.error ?: "Dropbox sign-in failed")
                }
            }
        },
        modifier = modifier,
    ) {
        // Both branches add the same 8dp spacer, so the label stays in place when the spinner
        // replaces the icon.
        if (isBusy) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
        } else {
            Icon(Icons.Default.CloudUpload, contentDescription = null)
            Spacer(Modifier.width(8.dp))
        }
        Text(stringResource("config_dropbox_sign_in_button"))
    }
}

/**
 * Shows placeholder text in the theme wrapper rather than the button itself.
 */
@Preview(showBackground = true)
@Composable
private fun DropboxSignInBusyPreview() {
    MaterialThemePreview {
        Text("Sign in to Dropbox (preview placeholder)")
    }
}

@Composable
private fun MaterialThemePreview(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
