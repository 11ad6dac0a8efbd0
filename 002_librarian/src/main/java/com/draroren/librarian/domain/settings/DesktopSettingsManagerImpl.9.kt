package com.draroren.librarian.domain.settings

import io.github.aakira.napier.Napier
import java.io.File
import java.util.Properties
import kotlinx.serialization.json.Json

class DesktopSettingsManagerImpl : SettingsManager {
    private val properties = Properties()
    private val settingsFile = File(System.getProperty("user.home"), ".librarian/settings.properties")

    private fun saveSettings() {
        try {
            // The parent folder must exist before outputStream can create the file.
            settingsFile.parentFile?.mkdirs()
            // store rewrites the whole file with every property on each save, not just the changed
            // key.
            settingsFile.outputStream().use { properties.store(it, "Librarian Desktop Settings") }
            restrictToOwner(settingsFile)
        } catch (e: Exception) {
            Napier.e("Failed to save desktop settings", e, "DesktopSettings")
        }
    }

    /**
     * Best-effort restriction of [file] to owner-only read/write. Logs when the permissions
     * could not be applied; any exception is swallowed.
     */
    private fun restrictToOwner(file: File) {
        runCatching {
            // Order matters: the first two calls clear read and write for everyone, including the
            // owner, and the last two grant them back to the owner only. && stops at the first
            // call that returns false.
            val applied = file.setReadable(false, false) &&
                    file.setWritable(false, false) &&
                    file.setReadable(true, true) &&
                    file.setWritable(true, true)
            if (!applied) {
                Napier.d("Desktop settings file is not POSIX-permissioned (expected on Windows)", tag = "DesktopSettings")
            }
        }
    }

    override suspend fun saveCachedGoalsJson(json: String) {
        // The in-memory value is set before the write, so the getter returns it even if saving
        // fails.
        properties.setProperty("cached_goals_json", json)
        saveSettings()
    }

    /**
     * Returns null when this key has never been set.
     */
    override suspend fun getCachedGoalsJson(): String? = properties.getProperty("cached_goals_json")

    override suspend fun saveCachedBookGoalsJson(json: String) {
        properties.setProperty("cached_book_goals_json", json)
        saveSettings()
    }

    override suspend fun getCachedBookGoalsJson(): String? = properties.getProperty("cached_book_goals_json")

    override suspend fun saveCachedUserBadgesJson(json: String) {
        properties.setProperty("cached_user_badges_json", json)
        saveSettings()
    }

    override suspend fun getCachedUserBadgesJson(): String? = properties.getProperty("cached_user_badges_json")

    override suspend fun saveCachedBadgeStatsJson(json: String) {
        properties.setProperty("cached_badge_stats_json", json)
        saveSettings()
    }

    override suspend fun getCachedBadgeStatsJson(): String? = properties.getProperty("cached_badge_stats_json")

    override suspend fun saveCachedBadgesCatalogJson(json: String) {
        properties.setProperty("cached_badges_catalog_json", json)
        saveSettings()
    }

    override suspend fun getCachedBadgesCatalogJson(): String? = properties.getProperty("cached_badges_catalog_json")

    override suspend fun saveCachedGroupsJson(json: String) {
        properties.setProperty("cached_groups_json", json)
        saveSettings()
    }

    override suspend fun getCachedGroupsJson(): String? = properties.getProperty("cached_groups_json")

    /**
     * Hands off to the SettingsManager default implementation.
     */
    override suspend fun updateBrowseFilterState(screenKey: String, serializedState: String) =
        super.updateBrowseFilterState(screenKey, serializedState)

    override suspend fun getBrowseFilterState(screenKey: String): String? =
        super.getBrowseFilterState(screenKey)

    private val json =
        Json {
            ignoreUnknownKeys = true
        }
}
