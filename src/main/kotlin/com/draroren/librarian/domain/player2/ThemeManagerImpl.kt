/*
 * Keeps the app's colour themes, which are the built-in ones plus custom ones persisted through
 * ThemeStorage, and publishes them as a StateFlow. The flow starts with the built-ins only and is
 * replaced when the background load finishes. Import, create and save each validate with
 * SkinValidator, write JSON to storage under an id derived from the theme name, and only then
 * merge the theme into the in-memory list. The active theme is a flag on list entries, mirrored by
 * the stored active id; setActiveTheme, clearActiveTheme and loading rewrite that flag on every
 * entry. Methods returning Result wrap failures in it instead of throwing.
 */
package com.draroren.librarian.domain.player2

import com.draroren.librarian.util.PlatformTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class ThemeManagerImpl(
    private val themeStorage: ThemeStorage,
) : ThemeManager {

    /**
     * ignoreUnknownKeys lets imported or stored JSON carry extra fields without failing to decode;
     * prettyPrint makes exported and stored JSON indented.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
    }

    /**
     * Built-ins get "builtin-" ids, installedAt 0 and start inactive. This list seeds the flow, so
     * collectors see the built-ins before loading completes, and loading places them ahead of the
     * persisted themes.
     */
    private val builtInInstalledThemes: List<InstalledTheme> =
        BuiltInThemes.getAllThemes().map { theme ->
            InstalledTheme(
                id = builtInThemeId(theme.themeName),
                theme = theme,
                installedAt = 0L,
                isActive = false,
                isBuiltIn = true,
                isCustom = false,
            )
        }

    private val _installedThemes = MutableStateFlow(builtInInstalledThemes)
    private val installedThemesFlow = _installedThemes.asStateFlow()
    private val initScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Loading starts at construction. getActiveTheme and the methods that add themes or change
     * the active theme wait for it. Other methods read whatever list is current at the time.
     */
    private val initJob = initScope.launch {
        loadPersistedThemes()
    }

    override val installedThemes: Flow<List<InstalledTheme>>
        get() = installedThemesFlow

    override val builtInThemes: List<ColorTheme>
        get() = BuiltInThemes.getAllThemes()

    override suspend fun importTheme(themeJson: String): Result<InstalledTheme> {
        // Waiting matters because the load ends by replacing the whole list, which would drop a
        // theme merged in before it finished.
        initJob.join()
        return runCatching {
            val theme = json.decodeFromString<ColorTheme>(themeJson)
            val validationResult = SkinValidator.validateTheme(theme)

            if (!validationResult.isValid) {
                throw IllegalArgumentException(
                    "Theme validation failed: ${validationResult.errors.joinToString(", ")}"
                )
            }

            // The id comes only from the name, so "My Theme" and "my  theme!" both map to
            // "custom-my-theme" and the second import overwrites the first.
            val themeId = customThemeIdFromName(theme.themeName)
            val raw = json.encodeToString(ColorTheme.serializer(), theme)
            // Storage is written first; if it fails, getOrThrow aborts before the list changes, so
            // the list never shows an unsaved theme.
            themeStorage.saveTheme(themeId, raw).getOrThrow()

            val installedTheme = InstalledTheme(
                id = themeId,
                theme = theme,
                installedAt = PlatformTime.currentTimeMillis(),
                isActive = false,
                isBuiltIn = false,
                isCustom = true,
            )

            _installedThemes.value = mergeThemes(_installedThemes.value, installedTheme)
            installedTheme
        }
    }

    override suspend fun exportTheme(themeId: String): Result<String> {
        return runCatching {
            // The lookup covers built-in entries too, so built-in themes can be exported.
            val theme = _installedThemes.value.find { it.id == themeId }
                ?: throw NoSuchElementException("Theme not found: $themeId")

            json.encodeToString(ColorTheme.serializer(), theme.theme)
        }
    }

    override suspend fun deleteTheme(themeId: String): Result<Unit> {
        return runCatching {
            val theme = _installedThemes.value.find { it.id == themeId }
                ?: throw NoSuchElementException("Theme not found: $themeId")

            // Checks run in order: unknown id, built-in, then active. Storage is deleted before
            // the list entry, so a storage failure leaves the list as it was.
            if (theme.isBuiltIn) {
                throw IllegalArgumentException("Cannot delete built-in theme")
            }

            if (theme.isActive) {
                throw IllegalArgumentException("Cannot delete active theme. Switch to another theme first.")
            }

            themeStorage.deleteTheme(themeId).getOrThrow()
            _installedThemes.update { themes ->
                themes.filterNot { it.id == themeId }
            }
        }
    }

    /**
     * Null when nothing is active, for example after clearActiveTheme or when the stored id
     * matched no loaded theme.
     */
    override suspend fun getActiveTheme(): InstalledTheme? {
        initJob.join()
        return _installedThemes.value.find { it.isActive }
    }

    override suspend fun setActiveTheme(themeId: String): Result<Unit> {
        initJob.join()
        return runCatching {
            // The lookup only guards against unknown ids, so a missing theme is never written to
            // storage as active.
            val targetTheme = _installedThemes.value.find { it.id == themeId }
                ?: throw NoSuchElementException("Theme not found: $themeId")

            // Storage is updated before the list; if this call throws, runCatching returns the
            // failure and no flag changes.
            themeStorage.writeActiveThemeId(themeId)
            _installedThemes.update { themes ->
                themes.map { theme ->
                    theme.copy(isActive = theme.id == themeId)
                }
            }
        }
    }

    override suspend fun clearActiveTheme(): Result<Unit> {
        initJob.join()
        return runCatching {
            themeStorage.writeActiveThemeId(null)
            _installedThemes.update { themes ->
                themes.map { theme -> theme.copy(isActive = false) }
            }
        }
    }

    override suspend fun validateTheme(themeJson: String): Result<ThemeValidationResult> {
        return runCatching {
            // The inner catch turns any exception from decoding or validating into an invalid
            // result, so malformed input such as "{" yields a successful Result holding isValid
            // false and one "Invalid JSON: ..." error.
            try {
                val theme = json.decodeFromString<ColorTheme>(themeJson)
                SkinValidator.validateTheme(theme)
            } catch (e: Exception) {
                ThemeValidationResult(
                    isValid = false,
                    errors = listOf("Invalid JSON: ${e.message}")
                )
            }
        }
    }

    override suspend fun createCustomTheme(
        name: String,
        colors: ThemeColors
    ): Result<InstalledTheme> {
        initJob.join()
        return runCatching {
            // Author and description are fixed; the name becomes both the themeName and the source
            // of the id.
            val theme = ColorTheme(
                themeName = name,
                author = "User",
                description = "Custom theme",
                colors = colors,
            )

            val validationResult = SkinValidator.validateTheme(theme)
            if (!validationResult.isValid) {
                throw IllegalArgumentException(
                    "Theme validation failed: ${validationResult.errors.joinToString(", ")}"
                )
            }

            val themeId = customThemeIdFromName(name)
            val raw = json.encodeToString(ColorTheme.serializer(), theme)
            themeStorage.saveTheme(themeId, raw).getOrThrow()

            val installedTheme = InstalledTheme(
                id = themeId,
                theme = theme,
                installedAt = PlatformTime.currentTimeMillis(),
                isActive = false,
                isBuiltIn = false,
                isCustom = true,
            )

            _installedThemes.value = mergeThemes(_installedThemes.value, installedTheme)
            installedTheme
        }
    }

    /**
     * Follows the same path as createCustomTheme but takes a complete theme and returns only its
     * id.
     */
    override suspend fun saveCustomTheme(theme: ColorTheme): Result<String> {
        initJob.join()
        return runCatching {
            val validationResult = SkinValidator.validateTheme(theme)
            if (!validationResult.isValid) {
                throw IllegalArgumentException(
                    "Theme validation failed: ${validationResult.errors.joinToString(", ")}"
                )
            }

            val themeId = customThemeIdFromName(theme.themeName)
            val raw = json.encodeToString(ColorTheme.serializer(), theme)
            themeStorage.saveTheme(themeId, raw).getOrThrow()

            val installedTheme = InstalledTheme(
                id = themeId,
                theme = theme,
                installedAt = PlatformTime.currentTimeMillis(),
                isActive = false,
                isBuiltIn = false,
                isCustom = true,
            )

            _installedThemes.value = mergeThemes(_installedThemes.value, installedTheme)
            themeId
        }
    }

    private suspend fun loadPersistedThemes() {
        val activeThemeId = themeStorage.readActiveThemeId()
        // An id whose load or decode fails is silently dropped through getOrNull. installedAt is
        // set to the load time, not to when the theme was first saved.
        val persistedThemes = themeStorage.listInstalledThemes().mapNotNull { themeId ->
            themeStorage.loadTheme(themeId)
                .mapCatching { raw ->
                    json.decodeFromString<ColorTheme>(raw)
                }
                .mapCatching { theme ->
                    InstalledTheme(
                        id = themeId,
                        theme = theme,
                        installedAt = PlatformTime.currentTimeMillis(),
                        isActive = false,
                        isBuiltIn = false,
                        isCustom = true,
                    )
                }
                .getOrNull()
        }

        val combinedThemes = builtInInstalledThemes + persistedThemes
        // A stored id that matches no loaded theme resolves to null, leaving every theme inactive;
        // storage is then left untouched, since it is only rewritten when the id resolves.
        val resolvedActiveThemeId = activeThemeId?.takeIf { requestedId ->
            combinedThemes.any { it.id == requestedId }
        }
        if (resolvedActiveThemeId != null) {
            themeStorage.writeActiveThemeId(resolvedActiveThemeId)
        }
        _installedThemes.value = combinedThemes.map { theme ->
            theme.copy(isActive = theme.id == resolvedActiveThemeId)
        }
    }

    /**
     * The entry with the same id is removed and the incoming one is appended, keeping any earlier
     * active flag. Example: [builtin-a, custom-x(active), custom-y] merged with an inactive
     * custom-x gives [builtin-a, custom-y, custom-x(active)].
     */
    private fun mergeThemes(
        existing: List<InstalledTheme>,
        incoming: InstalledTheme
    ): List<InstalledTheme> {
        val wasActive = existing.any { it.id == incoming.id && it.isActive }
        return existing.filterNot { it.id == incoming.id } +
            incoming.copy(isActive = incoming.isActive || wasActive)
    }

    private fun builtInThemeId(themeName: String): String = "builtin-${themeName.slug()}"

    private fun customThemeIdFromName(themeName: String): String = "custom-${themeName.slug()}"

    /**
     * Example: "  Dark Mode! " trims to "Dark Mode!", lowercases to "dark mode!", then becomes
     * "dark-mode-" and finally "dark-mode". A name with no ASCII letters or digits, such as "!!!",
     * falls back to "theme".
     */
    private fun String.slug(): String {
        return trim()
            .lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .ifBlank { "theme" }
    }
}
