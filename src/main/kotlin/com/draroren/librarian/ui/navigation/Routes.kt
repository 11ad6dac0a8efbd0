package com.draroren.librarian.ui.navigation

/**
 * Route patterns registered by the settings and look-and-feel parts of the graph. Each one is a
 * [Screen] route; the focusable ones accept the optional `?focus=` argument.
 */
object Routes {
    val SETTINGS = focusableSettingsRoute(Screen.Settings.route)
    val UI_CONFIGURATION = Screen.UIConfiguration.route
    val AUTOMATION_INTENTS_GUIDE = Screen.AutomationIntents.route
    val BLUETOOTH_SETTINGS = Screen.BluetoothSettings.route
    val SETTINGS_ACCOUNT = Screen.SettingsAccount.route
    val SETTINGS_ACCOUNT_FOCUS = focusableSettingsRoute(Screen.SettingsAccount.route)
    val SETTINGS_PLAYBACK = focusableSettingsRoute(Screen.SettingsPlayback.route)
    val SETTINGS_AUDIO = focusableSettingsRoute(Screen.SettingsAudio.route)
    val SETTINGS_DOWNLOADS = focusableSettingsRoute(Screen.SettingsDownloads.route)
    val SETTINGS_INTEGRATIONS = focusableSettingsRoute(Screen.SettingsIntegrations.route)
    val SETTINGS_NOTIFICATIONS = focusableSettingsRoute(Screen.SettingsNotifications.route)
    val SETTINGS_ABOUT = focusableSettingsRoute(Screen.SettingsAbout.route)
    val SETTINGS_DIAGNOSTICS = focusableSettingsRoute(Screen.SettingsDiagnostics.route)
    val BLOCKED_ITEMS = Screen.BlockedItems.route
    val LookAndFeelWithFocus = focusableSettingsRoute(Screen.LookAndFeel.route)
    val FontPicker = focusableSettingsRoute(Screen.FontPicker.route)
    val ThemeBrowser = focusableSettingsRoute(Screen.ThemeBrowser.route)
    val PlayerBackgroundBrowser = Screen.PlayerBackgroundBrowser.route
    val SkinGallery = Screen.SkinGallery.route
    val ThemeGalleryFullscreen = Screen.ThemeGallery.route
}
