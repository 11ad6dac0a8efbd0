package com.draroren.librarian.domain.settings

import java.util.Properties
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Each persisted update sets the flow first, then mirrors the value into properties under a
 * snake_case key, then calls saveSettings.
 */
class DesktopSettingsManagerImpl : SettingsManager {

    /**
     * ignoreUnknownKeys only affects decoding and has no effect on the encoding done here.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val properties = Properties()

    private val _settings: MutableStateFlow<AppSettings>

    override suspend fun updateDriveModeActive(isDriveModeActive: Boolean) {
        _settings.value = _settings.value.copy(driveModeActive = isDriveModeActive)
        properties.setProperty("drive_mode_active", isDriveModeActive.toString())
        saveSettings()
    }

    override suspend fun updateDriveModeBrightTheme(isBrightTheme: Boolean) {
        _settings.value = _settings.value.copy(driveModeBrightTheme = isBrightTheme)
        properties.setProperty("drive_mode_bright_theme", isBrightTheme.toString())
        saveSettings()
    }

    override suspend fun updateRewindOnResume(enabled: Boolean) {
        _settings.value = _settings.value.copy(rewindOnResume = enabled)
        properties.setProperty("rewind_on_resume", enabled.toString())
        saveSettings()
    }

    override suspend fun updateRewindRules(rules: List<RewindRule>) {
        _settings.value = _settings.value.copy(rewindRules = rules)
    }

    override suspend fun updateRewindToSilence(enabled: Boolean) {
        _settings.value = _settings.value.copy(rewindToSilence = enabled)
    }

    override suspend fun updatePlayer2SkinId(skinId: String?) {
        // Choosing a player skin also switches the palette to the skin defaults.
        _settings.value = _settings.value.copy(
            colorPalette = ColorPalette.SKIN_DEFAULTS,
            player2SkinId = skinId
        )
        if (skinId != null) {
            properties.setProperty("player2_skin_id", skinId)
        } else {
            // Properties cannot hold a null value, so a null skin removes the key instead of
            // storing it.
            properties.remove("player2_skin_id")
        }
        // This stored name matches ColorPalette.SKIN_DEFAULTS set above, so the persisted palette
        // agrees with the flow.
        properties.setProperty("color_palette", "SKIN_DEFAULTS")
        saveSettings()
    }

    override suspend fun updateSkinChaosMode(mode: ChaosMode) {
        _settings.value = _settings.value.copy(skinChaosMode = mode)
        // Stored by enum name, so renaming a ChaosMode constant changes what is written here.
        properties.setProperty("skin_chaos_mode", mode.name)
        saveSettings()
    }

    override suspend fun updateThemeChaosMode(mode: ChaosMode) {
        _settings.value = _settings.value.copy(themeChaosMode = mode)
        properties.setProperty("theme_chaos_mode", mode.name)
        saveSettings()
    }

    override suspend fun voteSkin(skinId: String, isUpvote: Boolean) {
        val currentSettings = _settings.value
        val existingVotes = currentSettings.skinVotes.toMutableList()
        // Each skin id keeps one net weight: an existing entry at 2 that is downvoted becomes 1,
        // and a new id that is downvoted starts at -1. An entry whose weight reaches 0 stays in
        // the list.
        val existingIndex = existingVotes.indexOfFirst { it.skinId == skinId }
        if (existingIndex >= 0) {
            val current = existingVotes[existingIndex]
            existingVotes[existingIndex] = current.copy(weight = current.weight + (if (isUpvote) 1 else -1))
        } else {
            existingVotes.add(SkinVote(skinId, if (isUpvote) 1 else -1))
        }
        _settings.value = currentSettings.copy(skinVotes = existingVotes)
        // The whole vote list is re-encoded as JSON on every vote, replacing the previous value.
        properties.setProperty(
            "skin_votes",
            json.encodeToString(ListSerializer(SkinVote.serializer()), existingVotes)
        )
        saveSettings()
    }

    override suspend fun voteTheme(themeId: String, isUpvote: Boolean) {
        val currentSettings = _settings.value
        val existingVotes = currentSettings.themeVotes.toMutableList()
        val existingIndex = existingVotes.indexOfFirst { it.themeId == themeId }
        if (existingIndex >= 0) {
            val current = existingVotes[existingIndex]
            existingVotes[existingIndex] = current.copy(weight = current.weight + (if (isUpvote) 1 else -1))
        } else {
            existingVotes.add(ThemeVote(themeId, if (isUpvote) 1 else -1))
        }
        _settings.value = currentSettings.copy(themeVotes = existingVotes)
        properties.setProperty(
            "theme_votes",
            json.encodeToString(ListSerializer(ThemeVote.serializer()), existingVotes)
        )
        saveSettings()
    }

    override suspend fun updateLastChaosSkinForBook(bookId: String, skinId: String) {
        val currentSettings = _settings.value
        // The map is copied rather than mutated so the previous AppSettings stays unchanged. An
        // existing bookId entry is overwritten, so only the latest skin per book is kept.
        val updatedMap = currentSettings.lastChaosSkinByBook.toMutableMap()
        updatedMap[bookId] = skinId
        _settings.value = currentSettings.copy(lastChaosSkinByBook = updatedMap)
        properties.setProperty(
            "last_chaos_skin_by_book",
            json.encodeToString(MapSerializer(String.serializer(), String.serializer()), updatedMap)
        )
        saveSettings()
    }

    override suspend fun updateLastChaosThemeForBook(bookId: String, themeId: String) {
        val currentSettings = _settings.value
        val updatedMap = currentSettings.lastChaosThemeByBook.toMutableMap()
        updatedMap[bookId] = themeId
        _settings.value = currentSettings.copy(lastChaosThemeByBook = updatedMap)
        properties.setProperty(
            "last_chaos_theme_by_book",
            json.encodeToString(MapSerializer(String.serializer(), String.serializer()), updatedMap)
        )
        saveSettings()
    }

    override suspend fun updateSkinFilterSettings(settings: SkinFilterSettings) {
        _settings.value = _settings.value.copy(skinFilterSettings = settings)
    }

    override suspend fun updateUserSkinRules(rules: List<UserSkinRule>) {
        _settings.value = _settings.value.copy(userSkinRules = rules)
    }
}
