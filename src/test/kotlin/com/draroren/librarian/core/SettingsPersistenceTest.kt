/*
 * Checks that `DesktopSettingsManagerImpl` saves settings to a properties file under the user's
 * home directory and loads them again when a new manager is constructed. Each test runs inside
 * `withTempHome`, which points `user.home` at a fresh temporary directory. As a result, the
 * managers read and write only there and start with no saved file. One test has a manager write
 * many settings and a second, fresh manager read equal values back. The other test checks the
 * first-start library path and that `resetToDefaults` persists the defaults.
 */
package com.draroren.librarian.core

import com.draroren.librarian.domain.audio.EqualizerSettings
import com.draroren.librarian.domain.backend.DraroRenServerConfig
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.BluetoothDeviceSettings
import com.draroren.librarian.domain.settings.ChaosMode
import com.draroren.librarian.domain.settings.ColorPalette
import com.draroren.librarian.domain.settings.DesktopSettingsManagerImpl
import com.draroren.librarian.domain.settings.HeadsetAction
import com.draroren.librarian.domain.settings.HeadsetGestureConfig
import com.draroren.librarian.domain.settings.PackagedSkinRuleOverride
import com.draroren.librarian.domain.settings.PlayerCustomization
import com.draroren.librarian.domain.settings.RewindRule
import com.draroren.librarian.domain.settings.SkinFilterSettings
import com.draroren.librarian.domain.settings.ThemePreference
import com.draroren.librarian.domain.settings.UserSkinRule
import com.draroren.librarian.domain.settings.WidgetSettings
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SettingsPersistenceTest {

    /**
     * `user.home` is a JVM-wide property, so any code reading it while `block` runs sees the
     * temporary directory. The `finally` restores the saved value and deletes the directory even
     * when an assertion throws.
     */
    private fun <T> withTempHome(block: (File) -> T): T {
        val saved = System.getProperty("user.home")
        val home = Files.createTempDirectory("core-home").toFile()
        System.setProperty("user.home", home.absolutePath)
        try {
            return block(home)
        } finally {
            System.setProperty("user.home", saved)
            home.deleteRecursively()
        }
    }

    @Test
    fun settingsWrittenByOneManagerAreReadByTheNext() = withTempHome { home ->
        val library = File(home, "Books").absolutePath
        val server = DraroRenServerConfig(id = "srv", apiUrl = "http://localhost:8080/api/v1")
        val first = DesktopSettingsManagerImpl()
        runBlocking {
            first.updateThemePreference(ThemePreference.DARK)
            first.updateContentPath(library)
            first.updateDeviceName("Desk")
            first.updateSyncIntervalMinutes(45)
            first.updateSkinChaosMode(ChaosMode.PER_BOOK)
            first.updateWifiOnlyDownloads(false)
            first.addBackend(server)
            first.updatePlayer2SkinId("builtin-default")
            first.updateColorPalette(ColorPalette.OCEAN)
            first.updateVoiceBoost(4)
            first.updateEqualizerSettings(EqualizerSettings(true, EqualizerSettings.PRESETS.getValue("Voice")))
            first.updatePitchSemitones(-1.5f)
            first.updateGlobalHeadsetConfig(HeadsetGestureConfig(doubleClick = HeadsetAction.SKIP_BACKWARD))
            first.updateBluetoothDeviceSettings(BluetoothDeviceSettings("00:11", "Buds", autoPlay = true))
            first.updateRewindRules(listOf(RewindRule(maxPausedMs = 60_000L, amountMs = 10_000L)))
            first.updateRewindToSilence(true)
            first.updateSkinFilterSettings(SkinFilterSettings(showBetaStatus = true))
            first.updateUserSkinRules(listOf(UserSkinRule(id = "rule", skinId = "builtin-default")))
            first.updatePackagedSkinRuleOverrides(listOf(PackagedSkinRuleOverride("skin", "rule", false)))
            first.updatePlayerCustomization(PlayerCustomization(showSpeedButton = false))
            first.updateWidgetSettings(WidgetSettings(palette = ColorPalette.FOREST))
        }
        // The manager writes to `.librarian/settings.properties` beneath the home directory; this
        // checks that the file exists before a second manager reads it.
        assertTrue(File(home, ".librarian/settings.properties").isFile)

        // A brand-new manager has no in-memory state from `first`, so these values can only come
        // from the file on disk.
        val settings = DesktopSettingsManagerImpl().settings.value
        assertEquals(ThemePreference.DARK, settings.themePreference)
        assertEquals(library, settings.localLibraryPath)
        assertEquals("Desk", settings.deviceName)
        assertEquals(45, settings.syncIntervalMinutes)
        assertEquals(ChaosMode.PER_BOOK, settings.skinChaosMode)
        assertEquals(false, settings.wifiOnlyDownloads)
        assertEquals(listOf(server), settings.connectedBackends)
        // These fields are compared between the writer's in-memory state and the reloaded state,
        // not against the literal inputs. That way the check holds whatever defaults fill the
        // remaining fields of each settings object.
        val kept = { s: AppSettings ->
            listOf(s.colorPalette, s.voiceBoost, s.equalizerSettings, s.pitchSemitones, s.globalHeadsetConfig,
                s.knownBluetoothDevices, s.rewindRules, s.rewindToSilence, s.skinFilterSettings, s.userSkinRules,
                s.packagedSkinRuleOverrides, s.playerCustomization, s.widgetSettings)
        }
        assertEquals(kept(first.settings.value), kept(settings))
    }

    @Test
    fun firstStartUsesTheDownloadsFolderAndResetClearsTheFile() = withTempHome { home ->
        val manager = DesktopSettingsManagerImpl()
        // With an empty temporary home and no settings file, the library path defaults to
        // `Downloads/Librarian` under that home.
        assertEquals(File(home, "Downloads/Librarian").absolutePath, manager.settings.value.localLibraryPath)

        runBlocking {
            manager.updateDeviceName("Desk")
            manager.resetToDefaults()
        }
        // A fresh manager reads an empty device name, so `resetToDefaults` must have overwritten
        // the stored "Desk" rather than only clearing memory.
        assertEquals("", DesktopSettingsManagerImpl().settings.value.deviceName)
    }
}
