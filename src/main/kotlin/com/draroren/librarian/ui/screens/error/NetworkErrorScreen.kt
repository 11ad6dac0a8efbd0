/*
 * Turns a failed request into a NetworkErrorInfo and shows it as a full-screen error.
 * createNetworkErrorInfo picks one variant from the HTTP status and the lowercased message, then
 * attaches the raw message as details. NetworkErrorScreen renders that info and reads the sign-in
 * state from AuthViewModel to decide whether the Sign out button is offered.
 */
package com.draroren.librarian.ui.screens.error

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.ui.components.NetworkErrorFactory
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.ApiException
import com.draroren.librarian.util.UserErrors

/** Error info for a failed request: server errors (5xx), timeouts and lost connections get their own text. */
fun createNetworkErrorInfo(exception: Exception): NetworkErrorInfo {
    // Only an ApiException yields a status, and any other exception gives null. Null later means
    // no connection, unless the message mentions a timeout.
    val status = (exception as? ApiException)?.statusCode?.value
    val text = exception.message?.lowercase().orEmpty()
    val info = when {
        // The branches are checked in order. An ApiException with 503 and "timeout" in its message
        // becomes a server error, a plain exception reading "Read timeout" becomes a timeout, a
        // plain "boom" becomes no connection, and an ApiException with 404 falls through to the
        // generic case with status 404.
        status != null && status >= 500 -> NetworkErrorFactory.createServerError(status)
        "timeout" in text -> NetworkErrorFactory.createTimeoutError()
        status == null -> NetworkErrorFactory.createNoConnectionError()
        else -> NetworkErrorInfo(message = UserErrors.message(exception), statusCode = status)
    }
    // Every branch gets the raw, not lowercased, message as details, and that message may be null.
    return info.copy(details = exception.message)
}

/** Full-screen network error with Retry, and Sign out when [onLogout] is given and a user is signed in. */
@Composable
fun NetworkErrorScreen(
    errorInfo: NetworkErrorInfo,
    onRetry: () -> Unit,
    onLogout: (() -> Unit)?,
    authViewModel: AuthViewModel,
) {
    // This is collected as state, so Sign out appears or disappears if the user signs in or out
    // while this screen is shown.
    val authState by authViewModel.state.collectAsState()
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Default.CloudOff, contentDescription = null, modifier = Modifier.size(64.dp), tint = MaterialTheme.colorScheme.error)
        Text(errorInfo.message, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        // The HTTP line is left out when statusCode is null.
        errorInfo.statusCode?.let { Text("HTTP $it", style = MaterialTheme.typography.bodySmall) }
        Button(onClick = onRetry) { Text(stringResource("retry")) }
        if (onLogout != null && authState.isAuthenticated) {
            OutlinedButton(onClick = onLogout) { Text(stringResource("settings_logout")) }
        }
    }
}
