package com.draroren.librarian.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.draroren.librarian.ui.screens.settings.AutomationIntentsGuideScreen
import com.draroren.librarian.ui.screens.settings.BlockedItemsScreen
import com.draroren.librarian.ui.screens.settings.BluetoothSettingsScreen
import com.draroren.librarian.ui.screens.settings.SettingsScreen
import com.draroren.librarian.ui.screens.settings.UIConfigurationScreen
import com.draroren.librarian.ui.screens.settings.subscreens.AboutSettingsScreen
import com.draroren.librarian.ui.screens.settings.subscreens.AccountSettingsScreen
import com.draroren.librarian.ui.screens.settings.subscreens.AudioSettingsScreen
import com.draroren.librarian.ui.screens.settings.subscreens.DiagnosticsSettingsScreen
import com.draroren.librarian.ui.screens.settings.subscreens.DownloadsSettingsScreen
import com.draroren.librarian.ui.screens.settings.subscreens.IntegrationsSettingsScreen
import com.draroren.librarian.ui.screens.settings.subscreens.NotificationsSettingsScreen
import com.draroren.librarian.ui.screens.settings.subscreens.PlaybackSettingsScreen
import com.draroren.librarian.ui.util.getStringArgOr

// Settings destinations; category screens receive the optional focus argument of their entry.
private fun NavGraphBuilder.settingsRoutes(navController: NavHostController) {
    // The "" fallback lets this route open even when no focus argument is present.
    composable(Routes.SETTINGS) { backStackEntry ->
        val focus = backStackEntry.getStringArgOr("focus", "")
        // A blank focus argument opens the settings root without a focused item.
        SettingsScreen(navController = navController, focusSection = focus.ifBlank { null })
    }

    // Unlike the category screens, this destination receives no focus section.
    composable(Routes.UI_CONFIGURATION) {
        UIConfigurationScreen(navController = navController)
    }

    composable(Routes.AUTOMATION_INTENTS_GUIDE) {
        // This screen gets only a back callback, not the controller. Going back pops the current
        // entry off the back stack.
        AutomationIntentsGuideScreen(onNavigateBack = { navController.popBackStack() })
    }

    composable(Routes.BLUETOOTH_SETTINGS) {
        BluetoothSettingsScreen(onNavigateBack = { navController.popBackStack() })
    }

    composable(Routes.SETTINGS_ACCOUNT) {
        AccountSettingsScreen(navController = navController)
    }

    // Account is registered under two routes. The plain route lets the screen use its default
    // focusSection, and this one passes the entry's settingsFocus(). Both routes need to stay
    // registered.
    composable(Routes.SETTINGS_ACCOUNT_FOCUS) { entry ->
        AccountSettingsScreen(navController = navController, focusSection = entry.settingsFocus())
    }

    // Every category screen below reads its focus the same way, through settingsFocus() on its own
    // back-stack entry.
    composable(Routes.SETTINGS_PLAYBACK) { entry ->
        PlaybackSettingsScreen(navController = navController, focusSection = entry.settingsFocus())
    }

    composable(Routes.SETTINGS_AUDIO) { entry ->
        AudioSettingsScreen(navController = navController, focusSection = entry.settingsFocus())
    }

    composable(Routes.SETTINGS_DOWNLOADS) { entry ->
        DownloadsSettingsScreen(navController = navController, focusSection = entry.settingsFocus())
    }

    composable(Routes.SETTINGS_INTEGRATIONS) { entry ->
        IntegrationsSettingsScreen(navController = navController, focusSection = entry.settingsFocus())
    }

    composable(Routes.SETTINGS_NOTIFICATIONS) { entry ->
        NotificationsSettingsScreen(navController = navController, focusSection = entry.settingsFocus())
    }

    composable(Routes.SETTINGS_ABOUT) { entry ->
        AboutSettingsScreen(navController = navController, focusSection = entry.settingsFocus())
    }

    composable(Routes.SETTINGS_DIAGNOSTICS) { entry ->
        DiagnosticsSettingsScreen(navController = navController, focusSection = entry.settingsFocus())
    }

    composable(Routes.BLOCKED_ITEMS) {
        // This screen, like the guide and Bluetooth screens, leaves only by popping itself.
        BlockedItemsScreen(
            onNavigateBack = { navController.popBackStack() },
        )
    }

}
