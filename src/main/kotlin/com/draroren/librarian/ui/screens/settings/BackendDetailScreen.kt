/*
 * Renders one backend from two live sources, BackendManager.connectedBackends and the
 * AuthViewModel state, both collected as Compose state so the screen recomposes whenever either
 * changes. The backend is looked up in that list, and its type falls back to the BackendType entry
 * whose name equals the route argument, so a type with no connected backend still gets a connect
 * prompt. Buttons either navigate to config, profile or admin routes, run disconnectBackend on a
 * remembered coroutine scope before navigating up, or set the local shareLink that opens a QR
 * dialog.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.backend.generateConnectLink
import com.draroren.librarian.ui.components.ConnectionQrCode
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * One backend: found by [backendId], else the first connected backend of [backendType]. Shows its
 * state and capabilities, lets the user reconnect (its config screen) or disconnect, and for the
 * Draroren Server the account (profile, admin, sign out, account deletion). With no such backend
 * it offers to connect one of [backendType].
 */
@Composable
fun BackendDetailScreen(
    backendType: String,
    navController: NavController,
    backendId: String = "",
    backendManager: BackendManager = koinInject(),
    authViewModel: AuthViewModel = koinInject(),
) {
    val backends by backendManager.connectedBackends.collectAsState()
    val authState by authViewModel.state.collectAsState()
    // A non-blank backendId is matched by id alone, with no fallback to the type match: for
    // backendId "x" that no backend has, backend is null and the screen shows the not-connected
    // view for the backendType route argument.
    val backend = if (backendId.isNotBlank()) backends.firstOrNull { it.id == backendId }
    else backends.firstOrNull { it.type.name == backendType }
    // If backendType names no BackendType entry and no backend was found, type is null; the title
    // then falls back to an empty string and the body shows only the not-found text.
    val type = backend?.type ?: BackendType.entries.firstOrNull { it.name == backendType }
    // With no backend this is false, which also selects the error colour for the status text
    // below.
    val isConnected = backend?.isConnected?.collectAsState()?.value ?: false
    val scope = rememberCoroutineScope()
    // A non-null value shows the share dialog at the end of this function; the share button sets
    // it and both dismiss and close clear it.
    var shareLink by remember { mutableStateOf<String?>(null) }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(backend?.displayName ?: type?.let { backendMarketingInfo(it).title } ?: "") },
                navigationIcon = {
                    IconButton(onClick = { navController.navigateUp() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource("back"))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (type == null) {
                Text(stringResource("backend_detail_not_found"))
                // Ends the column here, so nothing below runs with a null type.
                return@Column
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                BackendIcon(type, Modifier.size(48.dp))
                Column {
                    Text(backend?.displayName ?: backendMarketingInfo(type).title, style = MaterialTheme.typography.titleLarge)
                    Text(
                        stringResource(
                            when {
                                // The null check comes first, so a missing backend reads as not
                                // connected and only a known but disconnected backend reads as
                                // unreachable; both of those use the error colour, since primary
                                // is kept for the connected case.
                                backend == null -> "backend_detail_not_connected"
                                isConnected -> "backend_detail_connected"
                                else -> "backend_detail_unreachable"
                            }
                        ),
                        color = if (isConnected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                    )
                    // The account's last failure (e.g. a wrong deletion code) is shown with the state.
                    if (type == BackendType.DRAROREN_SERVER) {
                        authState.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                }
            }
            // Everything after this block sees a non-null backend; the early return keeps share,
            // reconnect and disconnect off the screen when there is nothing to act on.
            if (backend == null) {
                BackendMarketingCard(type)
                Button(
                    onClick = { navController.navigate(Screen.BackendConfig.route(type.name)) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource("config_connect")) }
                return@Column
            }
            if (backend.capabilities.isNotEmpty()) {
                // Needs an entry in backendServiceOptions for this type whenever the backend
                // reports capabilities, because first throws NoSuchElementException when none
                // matches.
                Text(
                    stringResource(backendServiceOptions.first { it.type == type }.capabilitiesResKey),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (type == BackendType.DRAROREN_SERVER) {
                // The profile appears only once the auth state holds a user; the danger zone below
                // is gated on isAuthenticated instead.
                authState.user?.let { user ->
                    ServerAccountProfile(
                        user = user,
                        onEditProfile = { navController.navigate(Screen.ProfileEdit.route) },
                        onOpenAdminUsers = { navController.navigate(Screen.AdminUsers.route) },
                    )
                }
            }
            // Uses the same config route as the connect button, so signing in again goes through
            // the normal connect flow for this type.
            OutlinedButton(
                onClick = { navController.navigate(Screen.BackendConfig.route(type.name)) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource("backend_detail_sign_in_again")) }
            // When getConfig returns null for this id, shareLink stays null and no dialog opens.
            OutlinedButton(
                onClick = { shareLink = backendManager.getConfig(backend.id)?.let(::generateConnectLink) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource("backend_detail_share_connection")) }
            // navigateUp waits until disconnectBackend returns, inside the same launched
            // coroutine, so the screen is left only after the disconnect call finishes.
            OutlinedButton(
                onClick = { scope.launch { disconnectBackend(backendManager, backend, type, authViewModel); navController.navigateUp() } },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) { Text(stringResource("backend_detail_disconnect")) }
            if (type == BackendType.DRAROREN_SERVER && authState.isAuthenticated) {
                // Each callback is an object built from authViewModel; any failure they cause
                // surfaces through authState.error in the status header above.
                ServerAccountDangerZone(
                    onSignOut = BackendDetailSignOut(authViewModel),
                    onRequestDeletionCode = BackendDetailRequestAccountDeletionVerification(authViewModel),
                    onScheduleDeletion = BackendDetailScheduleAccountDeletion(authViewModel),
                )
            }
        }
    }

    // The connection as a link another device can scan to connect the same way.
    shareLink?.let { link ->
        AlertDialog(
            onDismissRequest = { shareLink = null },
            title = { Text(stringResource("backend_detail_share_connection")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The link is encoded at a fixed 220 dp and printed again as plain text below
                    // the warning.
                    ConnectionQrCode(link, Modifier.size(220.dp))
                    Text(stringResource("backend_detail_share_qr_text"))
                    Text(stringResource("backend_detail_share_qr_warning"), color = MaterialTheme.colorScheme.error)
                    Text(link, style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = { TextButton(onClick = { shareLink = null }) { Text(stringResource("close")) } },
        )
    }
}
