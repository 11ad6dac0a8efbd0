package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.auth.DesktopDriveAuthClient
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.DesktopConfig
import io.ktor.client.HttpClient
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * "Sign in with Google" button. Renders something only when desktop OAuth is
 * configured ([DesktopConfig.googleClientId] is set); on a build without a
 * configured client id this renders nothing.
 *
 * @param accountEmail Current account email; not read by this button.
 * @param onAccountChange Called with the signed-in account's email when the sign-in names it.
 * @param onTokens Called with (accessToken, refreshToken, expiresAtEpochMs)
 *   after a successful sign-in.
 * @param onError Called with a user-facing message after a failed sign-in.
 */
@Composable
fun DriveSignInButton(
    accountEmail: String,
    onAccountChange: (String) -> Unit,
    onTokens: (accessToken: String, refreshToken: String?, expiresAtEpochMs: Long) -> Unit,
    onError: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With a blank client id, nothing is emitted and no auth client is created.
    if (DesktopConfig().googleClientId.isBlank()) return

    val httpClient: HttpClient = koinInject<HttpClient>()
    val client = remember(httpClient) { DesktopDriveAuthClient(httpClient) }
    val scope = rememberCoroutineScope()
    var isBusy by remember { mutableStateOf(false) }

    // Rebuilt when a callback changes, so a click always reports to the latest onTokens and
    // onError.
    val onClick = remember<() -> Unit>(scope, client, onAccountChange, onTokens, onError) {
        {
            // Set before launching so the button disables at once and a second click cannot start
            // a parallel sign-in.
            isBusy = true
            // This scope is cancelled when the button leaves the composition, and then neither
            // callback runs.
            scope.launch {
                val result = client.signIn()
                // Cleared before either callback, on success and failure alike, so the button
                // re-enables.
                isBusy = false
                if (result.isSuccess) {
                    if (result.email.isNotBlank()) onAccountChange(result.email)
                    onTokens(result.accessToken, result.refreshToken, result.expiresAtEpochMs)
                } else {
                    // Used when a failed result carries no message of its own.
                    onError(result.error ?: "Google Drive sign-in failed")
                }
            }
        }
    }

    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = !isBusy,
    ) {
        if (isBusy) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
            )
            // Both branches add the same 8dp gap so the label keeps its offset.
            Spacer(modifier = Modifier.width(8.dp))
        } else {
            Icon(imageVector = Icons.Default.AccountCircle, contentDescription = null)
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text(text = stringResource("drive_sign_in_with_google"))
    }
}

/**
 * True when this build has a desktop OAuth client id configured
 * (see [DesktopConfig]).
 */
@Composable
fun DriveSignInAvailable(): Boolean = DesktopConfig().googleClientId.isNotBlank()
