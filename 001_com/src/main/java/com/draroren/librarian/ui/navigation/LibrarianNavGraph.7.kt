package com.draroren.librarian.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.draroren.librarian.ui.screens.player.FontPickerScreen
import com.draroren.librarian.ui.screens.player.LookAndFeelScreen
import com.draroren.librarian.ui.screens.player.PlayerBackgroundBrowserScreen
import com.draroren.librarian.ui.screens.player.SkinGalleryScreen
import com.draroren.librarian.ui.screens.player.ThemeBrowserScreen
import com.draroren.librarian.ui.screens.player.ThemeCustomizerScreen
import com.draroren.librarian.ui.screens.player.ThemeGalleryScreen
import com.draroren.librarian.ui.screens.settings.DraroRenLiteConfigScreen
import com.draroren.librarian.ui.screens.settings.DraroRenServerConfigScreen
import com.draroren.librarian.ui.screens.settings.AudiobookshelfConfigScreen
import com.draroren.librarian.ui.screens.settings.BackendDetailScreen
import com.draroren.librarian.ui.screens.settings.BackendPickerScreen
import com.draroren.librarian.ui.screens.settings.DropboxConfigScreen
import com.draroren.librarian.ui.screens.settings.GoogleDriveConfigScreen
import com.draroren.librarian.ui.screens.settings.JellyfinConfigScreen
import com.draroren.librarian.ui.screens.settings.LocalFolderConfigScreen
import com.draroren.librarian.ui.screens.settings.PlexConfigScreen
import com.draroren.librarian.ui.util.getStringArgOr

/**
 * Registers the backend settings and look-and-feel routes on the caller's graph. Every screen gets
 * the same navController, so screens navigate within this one host.
 */
fun NavGraphBuilder.librarianNavGraph(
    navController: NavHostController,
) {
    // ── Settings: Backends (backendsRoot) ─────────────────────
    composable(Routes.BackendsRoot) {
        BackendPickerScreen(navController = navController)
    }
    composable(
        route = "backends/new/{backendType}",
        arguments = listOf(
            navArgument("backendType") { type = NavType.StringType },
        ),
    ) { backStackEntry ->
        // Creates a new backend of the given type.
        val backendType = backStackEntry.getStringArgOr("backendType", "")
        // A missing backendType reaches the screen as an empty string, not null. The config
        // dispatch matches exact upper-case names only, so any other value shows no config screen
        // there.
        BackendDetailScreen(backendType = backendType, navController = navController)
    }
    composable(
        route = "backends/detail/{backendId}",
        arguments = listOf(
            navArgument("backendId") { type = NavType.StringType },
        ),
    ) { backStackEntry ->
        // Opens an existing backend by its id; the type is left empty.
        val backendId = backStackEntry.getStringArgOr("backendId", "")
        // On this route the type is always passed as an empty string. Only backendId carries data,
        // and it falls back to an empty string if absent.
        BackendDetailScreen(
            backendType = "",
            navController = navController,
            backendId = backendId,
        )
    }
    // Dispatches to the config screen matching the backend type; unknown
    // types render nothing.
    composable(
        route = Routes.BackendConfigByType,
        arguments = listOf(
            navArgument("backendType") { type = NavType.StringType },
        ),
    ) { backStackEntry ->
        when (backStackEntry.getStringArgOr("backendType", "")) {
            "DRAROREN_SERVER" -> DraroRenServerConfigScreen(navController = navController)
            "DRAROREN_LITE" -> DraroRenLiteConfigScreen(navController = navController)
            "AUDIOBOOKSHELF" -> AudiobookshelfConfigScreen(navController = navController)
            "PLEX" -> PlexConfigScreen(navController = navController)
            "JELLYFIN" -> JellyfinConfigScreen(navController = navController)
            "GOOGLE_DRIVE" -> GoogleDriveConfigScreen(navController = navController)
            "DROPBOX" -> DropboxConfigScreen(navController = navController)
            "LOCAL_FOLDER" -> LocalFolderConfigScreen(navController = navController)
            else -> {}
        }
    }
    // ── Settings: Look & Feel ──────────────────────────────────
    composable(Routes.LookAndFeelWithFocus) { backStackEntry ->
        val focus = backStackEntry.settingsFocus()
        // Look & Feel is registered twice. This route passes the focus anchor from
        // settingsFocus(), while the plain LookAndFeel route below opens the same screen without
        // one.
        LookAndFeelScreen(
            navController = navController,
            focusAnchor = focus,
        )
    }
    composable(Routes.LookAndFeel) {
        // The fully qualified name resolves to the same LookAndFeelScreen imported above.
        com.draroren.librarian.ui.screens.player.LookAndFeelScreen(
            navController = navController,
        )
    }
    composable(Routes.FontPicker) { backStackEntry ->
        val focus = backStackEntry.settingsFocus()
        FontPickerScreen(
            navController = navController,
            focusAnchor = focus,
        )
    }
    composable(Routes.ThemeBrowser) { backStackEntry ->
        val focus = backStackEntry.settingsFocus()
        ThemeBrowserScreen(
            navController = navController,
            focusAnchor = focus,
        )
    }
    composable(Routes.PlayerBackgroundBrowser) {
        PlayerBackgroundBrowserScreen(navController = navController)
    }
    // Optional baseThemeId; a blank value opens the customizer without a base theme.
    composable(
        route = "theme_customizer/{baseThemeId}",
        arguments = listOf(
            navArgument("baseThemeId") {
                // Declaring the argument nullable with a null default lets navigation build this
                // route without a theme id.
                type = NavType.StringType
                nullable = true
                defaultValue = null
            },
        ),
    ) { backStackEntry ->
        val baseThemeId = backStackEntry.getStringArgOr("baseThemeId", "")
            .ifBlank { null }
        // An absent, null or blank id all reach the screen as null, so it never sees an empty
        // string as a theme id.
        ThemeCustomizerScreen(
            navController = navController,
            baseThemeId = baseThemeId,
        )
    }
    composable(Routes.SkinGallery) {
        com.draroren.librarian.ui.screens.player.SkinGalleryScreen(
            navController = navController,
        )
    }
    composable(Routes.ThemeGalleryFullscreen) {
        com.draroren.librarian.ui.screens.player.ThemeGalleryScreen(
            navController = navController,
        )
    }
}
