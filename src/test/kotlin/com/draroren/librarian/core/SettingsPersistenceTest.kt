package com.draroren.librarian.core

import com.draroren.librarian.domain.backend.DraroRenServerConfig
import com.draroren.librarian.domain.settings.ChaosMode
import com.draroren.librarian.domain.settings.DesktopSettingsManagerImpl
import com.draroren.librarian.domain.settings.ThemePreference
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SettingsPersistenceTest {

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
        runBlocking {
            val first = DesktopSettingsManagerImpl()
            first.updateThemePreference(ThemePreference.DARK)
            first.updateContentPath(library)
            first.updateDeviceName("Desk")
            first.updateSyncIntervalMinutes(45)
            first.updateSkinChaosMode(ChaosMode.PER_BOOK)
            first.updateWifiOnlyDownloads(false)
            first.addBackend(server)
        }
        assertTrue(File(home, ".librarian/settings.properties").isFile)

        val settings = DesktopSettingsManagerImpl().settings.value
        assertEquals(ThemePreference.DARK, settings.themePreference)
        assertEquals(library, settings.localLibraryPath)
        assertEquals("Desk", settings.deviceName)
        assertEquals(45, settings.syncIntervalMinutes)
        assertEquals(ChaosMode.PER_BOOK, settings.skinChaosMode)
        assertEquals(false, settings.wifiOnlyDownloads)
        assertEquals(listOf(server), settings.connectedBackends)
    }

    @Test
    fun firstStartUsesTheDownloadsFolderAndResetClearsTheFile() = withTempHome { home ->
        val manager = DesktopSettingsManagerImpl()
        assertEquals(File(home, "Downloads/Librarian").absolutePath, manager.settings.value.localLibraryPath)

        runBlocking {
            manager.updateDeviceName("Desk")
            manager.resetToDefaults()
        }
        assertEquals("", DesktopSettingsManagerImpl().settings.value.deviceName)
    }
}
