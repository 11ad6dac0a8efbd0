/*
 * Shows the first-run backend setup page, with its own NavHost that starts on an intro screen
 * listing backend service types. Picking a type opens either the detail screen of a connected
 * source, found by id, or the config screen for that type. Connection state comes from the backend
 * manager's connected sources and from the auth view model's session, which counts only for
 * DRAROREN_SERVER. Every nested destination gets this page's navController, so the config and
 * detail screens push and pop on this page's own back stack.
 */
package com.draroren.librarian.ui.screens.ftue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.settings.SettingsViewModel
import com.draroren.librarian.ui.components.LocalExpressiveTopAppBarWindowInsets
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.screens.settings.DraroRenLiteConfigScreen
import com.draroren.librarian.ui.screens.settings.DraroRenServerConfigScreen
import com.draroren.librarian.ui.screens.settings.AudiobookshelfConfigScreen
import com.draroren.librarian.ui.screens.settings.BackendDetailScreen
import com.draroren.librarian.ui.screens.settings.BackendServiceTypeList
import com.draroren.librarian.ui.screens.settings.DropboxConfigScreen
import com.draroren.librarian.ui.screens.settings.GoogleDriveConfigScreen
import com.draroren.librarian.ui.screens.settings.JellyfinConfigScreen
import com.draroren.librarian.ui.screens.settings.PlexConfigScreen
import com.draroren.librarian.ui.util.getStringArgOr
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.koinInject

/**
 * Route string known only inside this host; it is both the start destination and the route that
 * renders the intro content.
 */
private const val FTUE_BACKENDS_INFO_ROUTE = "ftue_backends_info"

/**
 * FTUE-only shell: intro copy + [BackendServiceTypeList] service rows + existing backend config routes.
 */

@Composable
@Suppress("FunctionName") // Composable
fun FtueBackendsPage() {
    // Created and remembered for this page, so the back stack of backend screens belongs to this
    // page alone.
    val navController = rememberNavController()
    val authViewModel = koinInject<AuthViewModel>()
    // Collected here so that a change in auth state recomposes the host and rebuilds the selection
    // callback below.
    val authState by authViewModel.state.collectAsState()

    // Nested screens that read LocalExpressiveTopAppBarWindowInsets get zero insets on every side
    // while they are inside this page.
    CompositionLocalProvider(
        LocalExpressiveTopAppBarWindowInsets provides WindowInsets(0, 0, 0, 0),
    ) {
        NavHost(
            navController = navController,
            startDestination = FTUE_BACKENDS_INFO_ROUTE,
        ) {
            composable(FTUE_BACKENDS_INFO_ROUTE) {
                // Keyed on authState and navController, so the lambda never keeps a stale session
                // value; without the key, a sign-in would not change where a tap leads.
                val onServiceSelected =
                    remember(authState, navController) {
                        { type: BackendType, connectedBackend: BackendSource? ->
                            val isConnected =
                                (connectedBackend?.isConnected?.value == true) ||
                                    (requiresGlobalAuthSession(type) && authState.isAuthenticated)
                            // Looser than the display rule: a source that reports connected opens
                            // its detail screen even when signed out, and a server type counts as
                            // connected when the session is authenticated. For example, a
                            // connected Plex source with id "p1" goes to
                            // BackendDetailById.route("p1"), and a null or disconnected source
                            // goes to BackendConfig.route("PLEX").
                            val route =
                                if (connectedBackend != null) {
                                    // A source that exists but is not counted as connected falls
                                    // through to the config route, the same as having no source.
                                    val connectedForNavigation = connectedBackend.takeIf { isConnected }
                                    connectedForNavigation?.let { source ->
                                        Screen.BackendDetailById.route(source.id)
                                    } ?: Screen.BackendConfig.route(type.name)
                                } else {
                                    Screen.BackendConfig.route(type.name)
                                }
                            navController.navigate(route)
                        }
                    }
                FtueBackendsInfoContent(onServiceSelected = onServiceSelected)
            }

            // Detail screen addressed by backend type name; a missing argument becomes an empty
            // string.
            composable(
                Screen.BackendDetail.route,
                arguments = listOf(navArgument("backendType") { type = NavType.StringType }),
            ) { backStackEntry ->
                val backendType = backStackEntry.getStringArgOr("backendType", "")
                BackendDetailScreen(
                    backendType = backendType,
                    navController = navController,
                )
            }

            // Detail screen addressed by source id; it passes an empty type and the id argument,
            // which is empty if missing.
            composable(
                Screen.BackendDetailById.route,
                arguments = listOf(navArgument("backendId") { type = NavType.StringType }),
            ) { backStackEntry ->
                val backendId = backStackEntry.getStringArgOr("backendId", "")
                BackendDetailScreen(
                    backendType = "",
                    navController = navController,
                    backendId = backendId,
                )
            }

            // Config screen chosen by the type name from the route argument.
            composable(
                Screen.BackendConfig.route,
                arguments = listOf(navArgument("backendType") { type = NavType.StringType }),
            ) { backStackEntry ->
                val backendType = backStackEntry.getStringArgOr("backendType", "")
                // A when statement with no else branch: an empty or unmatched name renders nothing
                // at this destination.
                when (backendType) {
                    BackendType.DRAROREN_SERVER.name -> {
                        DraroRenServerConfigScreen(navController = navController)
                    }
                    BackendType.AUDIOBOOKSHELF.name -> {
                        AudiobookshelfConfigScreen(navController = navController)
                    }
                    BackendType.DROPBOX.name -> {
                        DropboxConfigScreen(navController = navController)
                    }
                    BackendType.GOOGLE_DRIVE.name -> {
                        GoogleDriveConfigScreen(navController = navController)
                    }
                    BackendType.JELLYFIN.name -> {
                        JellyfinConfigScreen(navController = navController)
                    }
                    BackendType.PLEX.name -> {
                        PlexConfigScreen(navController = navController)
                    }
                    BackendType.DRAROREN_LITE.name -> {
                        DraroRenLiteConfigScreen(navController = navController)
                    }
                }
            }
        }
    }
}

/**
 * Intro content of the start route; only the callback is required, and the manager and view models
 * come from Koin by default.
 */
@Composable
private fun FtueBackendsInfoContent(
    onServiceSelected: (BackendType, BackendSource?) -> Unit,
    backendManager: BackendManager = koinInject(),
    authViewModel: AuthViewModel = koinInject(),
    settingsViewModel: SettingsViewModel = koinInject(),
) {
    // Each of these three state reads recomposes the list when connections, the session or
    // settings change.
    val connectedBackends by backendManager.connectedBackends.collectAsState()
    val authState by authViewModel.state.collectAsState()
    val settings by settingsViewModel.settings.collectAsState()
    // Padding comes after verticalScroll, so the 24/28 dp margins sit inside the scrolled content
    // and move with it.
    val modifier =
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 28.dp)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Decorative only; the null contentDescription keeps accessibility services from
        // announcing it.
        Icon(
            imageVector = Icons.Filled.CloudSync,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Text(
            text = stringResource("ftue_backends_tagline"),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource("ftue_backends_local_description"),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )

        // Stricter than the click rule: the source must report connected, and DRAROREN_SERVER
        // also needs an authenticated session. For example, a connected server source with a
        // signed-out session shows as not connected here.
        val isAuthenticatedBackend =
            remember(authState) {
                { backend: BackendSource, isConnected: Boolean ->
                    isConnected && (!requiresGlobalAuthSession(backend.type) || authState.isAuthenticated)
                }
            }

        // Rows are drawn with the stricter predicate but tapped with the looser rule above. A
        // connected DRAROREN_SERVER source with a signed-out session shows as not connected, yet
        // tapping it still opens its detail screen by id. The alpha-backends setting is passed
        // through for the list to use.
        BackendServiceTypeList(
            connectedBackends = connectedBackends,
            onServiceSelected = onServiceSelected,
            modifier = Modifier.fillMaxWidth(),
            alphaBackendsEnabled = settings.enableAlphaBackends,
            isConnectedForDisplay = isAuthenticatedBackend,
        )
    }
}

/**
 * DRAROREN_SERVER is the only type whose connected state also depends on the global auth
 * session.
 */
private fun requiresGlobalAuthSession(type: BackendType): Boolean = type == BackendType.DRAROREN_SERVER

/**
 * Wraps the full page in MaterialTheme so the colour scheme and typography it reads resolve in the
 * preview.
 */
@Preview(showBackground = true)
@Composable
private fun FtueBackendsPagePreview() {
    MaterialTheme {
        FtueBackendsPage()
    }
}
