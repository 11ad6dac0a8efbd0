/*
 * Opens a desktop Compose window that reads a skin's manifest.json, decodes it, resolves a color
 * theme and draws the skin in portrait and landscape side by side, using a fixed sample playback
 * state. main parses the arguments, starts Koin and opens the window around RuntimeSkinPreviewApp.
 * That composable holds the selected skin, the selected theme and a revision counter. A
 * LaunchedEffect keyed on those three values reloads the skin on the IO dispatcher through
 * loadPreviewSkin, and an optional watcher bumps the revision to force reloads. The result is
 * either an error message, a loading message, or PreviewContent, which builds one SkinRenderer per
 * orientation.
 */
package com.draroren.librarian

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application

import com.draroren.librarian.di.appModule
import com.draroren.librarian.di.desktopModule
import com.draroren.librarian.di.desktopSharedModule
import com.draroren.librarian.domain.player2.BuiltInThemes
import com.draroren.librarian.domain.player2.ColorTheme
import com.draroren.librarian.domain.player2.SkinManifest
import com.draroren.librarian.domain.player2.preprocessSkinManifestJson
import com.draroren.librarian.domain.settings.ColorPalette
import com.draroren.librarian.ui.screens.player.PlaybackState
import com.draroren.librarian.ui.screens.player.SkinRenderer
import com.draroren.librarian.ui.screens.player.createDefaultElementRenderers
import com.draroren.librarian.ui.theme.LibrarianTheme

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException

import kotlin.io.path.name

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.koin.core.context.startKoin

/**
 * Shared by preprocessing and decoding: unknown keys are skipped instead of failing the decode,
 * and lenient mode accepts relaxed JSON syntax such as unquoted strings.
 */
private val previewJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

/**
 * When parse returns null, only the usage line is printed, and the program returns before Koin
 * starts or any window opens.
 */
fun main(args: Array<String>) {
    val config = SkinPreviewConfig.parse(args)
    if (config == null) {
        printSkinPreviewUsage()
        return
    }
    // The skin's element renderers read settings, installed skins and the HTTP client from Koin.
    startKoin { modules(appModule, desktopModule, desktopSharedModule) }

    // The application block keeps running until the window's close request calls exitApplication.
    application {
        Window(
            onCloseRequest = ::exitApplication,
            state = WindowState(
                position = WindowPosition.Aligned(Alignment.Center),
                width = 1500.dp,
                height = 980.dp
            ),
            title = "Skin Preview - ${config.initialSkinName}"
        ) {
            RuntimeSkinPreviewApp(config)
        }
    }
}

@Composable
private fun RuntimeSkinPreviewApp(config: SkinPreviewConfig) {
    val skinsRoot = config.skinsRoot

    // Computed once per skinsRoot with a synchronous directory scan during composition, so skin
    // folders added later do not appear in the dropdown while the root stays the same.
    val availableSkins = remember(skinsRoot) {
        discoverSkinDirectories(skinsRoot)
    }
    // Keyed on the config values, so these selections reset only if a different config is passed
    // in; user picks otherwise persist across recompositions.
    var selectedSkinName by remember(config.initialSkinName) { mutableStateOf(config.initialSkinName) }
    var selectedThemeName by remember(config.themeName) { mutableStateOf(config.themeName) }
    val activeSkinDir = remember(skinsRoot, selectedSkinName) { skinsRoot.resolve(selectedSkinName) }

    // Keeps the last successful load; a later failed reload sets loadError but leaves this value
    // in place.
    var loadedSkin by remember { mutableStateOf<LoadedPreviewSkin?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Serves only as a reload trigger: incrementing it restarts the LaunchedEffect even when the
    // skin and theme keys are unchanged.
    var revision by remember { mutableIntStateOf(0) }

    // Keyed on the directory, so switching skins closes the old watcher and starts one on the new
    // directory. When watching is off, an empty onDispose is still returned, because
    // DisposableEffect requires a result.
    DisposableEffect(activeSkinDir, config.watch) {
        if (!config.watch) {
            onDispose { }
        } else {
        val watcher = SkinPreviewWatcher(activeSkinDir) { revision++ }
        watcher.start()
        onDispose { watcher.close() }
        }
    }

    // Reload the skin whenever the skin, the theme or the revision changes.
    LaunchedEffect(activeSkinDir, selectedThemeName, revision) {
        // runCatching also captures coroutine cancellation, which happens when a key changes
        // mid-load. Cancellation is filtered below so that a superseded load never shows up as an
        // error.
        runCatching {
            withContext(Dispatchers.IO) {
                loadPreviewSkin(activeSkinDir, selectedThemeName, config.workspaceRoot)
            }
        }.onSuccess {
            loadedSkin = it
            // Clearing the error here is what lets a successful reload replace a previous failure
            // message.
            loadError = null
        }.onFailure { error ->
            if (error !is CancellationException) {
                // Falls back to toString for exceptions that have no message, so the text shown is
                // never "null".
                loadError = error.message ?: error.toString()
            }
        }
    }

    LibrarianTheme {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            // The error branch comes first, so a failed reload hides the previously loaded skin
            // instead of showing stale output.
            when {
                loadError != null -> {
                    PreviewMessage("Preview load failed: $loadError")
                }

                loadedSkin == null -> {
                    PreviewMessage("Loading skin preview...")
                }

                else -> {
                    // Both callbacks also bump revision, so choosing the already-selected skin or
                    // theme still forces a reload. This branch is reached only when loadedSkin is
                    // non-null, which the non-null assertion relies on.
                    PreviewContent(
                        selectedSkinName = selectedSkinName,
                        selectedThemeName = selectedThemeName,
                        availableSkins = availableSkins,
                        onSkinSelected = {
                            selectedSkinName = it
                            revision++
                        },
                        onThemeSelected = {
                            selectedThemeName = it
                            revision++
                        },
                        listen = config.listen,
                        skinDir = activeSkinDir,
                        loaded = loadedSkin!!
                    )
                }
            }
        }
    }
}

@Composable
private fun PreviewMessage(message: String) {
    androidx.compose.foundation.layout.Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = message,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

@Composable
private fun PreviewContent(
    selectedSkinName: String,
    selectedThemeName: String,
    availableSkins: List<String>,
    onSkinSelected: (String) -> Unit,
    onThemeSelected: (String) -> Unit,
    listen: Boolean,
    skinDir: Path,
    loaded: LoadedPreviewSkin
) {
    // Renderers are rebuilt only when the theme or that orientation's dimensions change. A reload
    // with equal values keeps the existing renderer and passes the new manifest to RenderSkin.
    val portraitRenderer = remember(loaded.theme, loaded.manifest.dimensions.portrait) {
        SkinRenderer(
            elementRenderers = createDefaultElementRenderers(
                theme = loaded.theme,
                windowWidthDp = loaded.manifest.dimensions.portrait.width,
                windowHeightDp = loaded.manifest.dimensions.portrait.height
            ),
            theme = loaded.theme
        )
    }
    val landscapeRenderer = remember(loaded.theme, loaded.manifest.dimensions.landscape) {
        SkinRenderer(
            elementRenderers = createDefaultElementRenderers(
                theme = loaded.theme,
                windowWidthDp = loaded.manifest.dimensions.landscape.width,
                windowHeightDp = loaded.manifest.dimensions.landscape.height
            ),
            theme = loaded.theme
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The listen flag only adds a label to this header; nothing else in this composable reads
        // it.
        Text(
            text = buildString {
                append("Runtime preview: ")
                append(loaded.manifest.skinName)
                append(" (")
                append(selectedThemeName)
                append(")")
                if (listen) {
                    append(" [listen reserved]")
                }
            },
            style = MaterialTheme.typography.titleMedium
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SelectorDropdown(
                label = "Skin",
                selected = selectedSkinName,
                options = availableSkins,
                onSelected = onSkinSelected
            )
            SelectorDropdown(
                label = "Theme",
                selected = selectedThemeName,
                options = listOf("Light", "Dark", "Skin Defaults"),
                onSelected = onThemeSelected
            )
        }

        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top
        ) {
            PreviewPane(
                title = "Portrait",
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
            ) {
                // Portrait uses a width-to-height ratio below 1, so the box ends up taller than it
                // is wide.
                SkinViewport(
                    skinWidth = loaded.manifest.dimensions.portrait.width,
                    skinHeight = loaded.manifest.dimensions.portrait.height,
                    viewportAspect = 0.6136363f
                ) { viewportModifier ->
                    portraitRenderer.RenderSkin(
                        manifest = loaded.manifest,
                        isPortrait = true,
                        playbackState = loaded.samplePlaybackState,
                        onAction = {},
                        modifier = viewportModifier,
                        skinInstallPath = skinDir.toString()
                    )
                }
            }
            PreviewPane(
                title = "Landscape",
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
            ) {
                SkinViewport(
                    skinWidth = loaded.manifest.dimensions.landscape.width,
                    skinHeight = loaded.manifest.dimensions.landscape.height,
                    viewportAspect = 1.6296297f
                ) { viewportModifier ->
                    landscapeRenderer.RenderSkin(
                        manifest = loaded.manifest,
                        isPortrait = false,
                        playbackState = loaded.samplePlaybackState,
                        onAction = {},
                        modifier = viewportModifier,
                        skinInstallPath = skinDir.toString()
                    )
                }
            }
        }
    }
}

@Composable
private fun SelectorDropdown(
    label: String,
    selected: String,
    options: List<String>,
    onSelected: (String) -> Unit
) {
    // Keyed on the selection, so picking an option resets the menu to closed even if the new state
    // would otherwise be remembered.
    var expanded by remember(label, selected) { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        androidx.compose.foundation.layout.Box {
            Button(onClick = { expanded = true }) {
                Text(selected)
            }
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                // Each item closes the menu before reporting the choice, so the menu is already
                // dismissed when the caller triggers a reload.
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option) },
                        onClick = {
                            expanded = false
                            onSelected(option)
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun SkinViewport(
    skinWidth: Int,
    skinHeight: Int,
    viewportAspect: Float,
    content: @Composable (Modifier) -> Unit
) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {
        // Fit the viewport into 94% of the available space while keeping its aspect ratio.
        val availableWidth = maxWidth * 0.94f
        val availableHeight = maxHeight * 0.94f
        val widthFromHeight = availableHeight * viewportAspect
        val targetWidth = minOf(availableWidth, widthFromHeight)
        val targetHeight = targetWidth / viewportAspect

        // requiredSize forces the exact computed size regardless of the incoming constraints, and
        // the white background marks the skin's drawing area against the grey pane.
        content(
            Modifier
                .requiredSize(width = targetWidth, height = targetHeight)
                .background(Color.White)
        )
    }
}

@Composable
private fun PreviewPane(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(title, style = MaterialTheme.typography.labelLarge)
        // The grey box fills the rest of the column, so the viewport below measures against the
        // space left after the title.
        androidx.compose.foundation.layout.Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFEAEAEA)),
            contentAlignment = Alignment.TopCenter
        ) {
            content()
        }
    }
}

/**
 * Runs on the IO dispatcher from the LaunchedEffect. A missing manifest file, a failed
 * preprocessing step or a decode error is thrown from here and becomes loadError in the caller. A
 * fresh sample playback state is built on every load, so a cover image added later is picked up on
 * the next reload.
 */
internal fun loadPreviewSkin(skinDir: Path, themeName: String, workspaceRoot: Path): LoadedPreviewSkin {
    val manifestJson = Files.readString(skinDir.resolve("manifest.json"))
    val preprocessed = preprocessSkinManifestJson(manifestJson, previewJson)
    val manifest = previewJson.decodeFromString(SkinManifest.serializer(), preprocessed)
    val theme = resolvePreviewTheme(themeName, manifest)
    return LoadedPreviewSkin(
        manifest = manifest,
        theme = theme,
        samplePlaybackState = createSamplePlaybackState(workspaceRoot)
    )
}

private fun resolvePreviewTheme(themeName: String, manifest: SkinManifest): ColorTheme {
    // Matching trims and lowercases the name, but the fallback lookup receives the original,
    // untrimmed name. Any name that getThemeByName cannot resolve falls back to LIGHT, so an
    // unknown theme never fails the load.
    val normalized = themeName.trim().lowercase()
    return when (normalized) {
        "skin-defaults", "skin defaults" ->
            BuiltInThemes.resolveActiveTheme(ColorPalette.SKIN_DEFAULTS, manifest)

        "dark" -> BuiltInThemes.DARK
        else -> BuiltInThemes.getThemeByName(themeName) ?: BuiltInThemes.LIGHT
    }
}

/**
 * Static sample values that give every bound element something to show. The cover path stays null
 * when the shared image file is absent.
 */
private fun createSamplePlaybackState(workspaceRoot: Path): PlaybackState {
    val coverPath = resolveSharedCoverImage(workspaceRoot)?.toString()
    return PlaybackState(
        bookTitle = "Dune",
        bookAuthor = "Frank Herbert",
        localCoverPath = coverPath,
        currentTime = "4:38:08",
        totalTime = "5:39:57",
        position = 0.824f,
        isPlaying = true,
        speed = "1.85x",
        chapterTitle = "Book II: The Prophet",
        chapterPosition = 0.14f,
        chapterCurrentTime = "12:42",
        chapterTotalTime = "38:11",
        waveformData = FloatArray(96) { index ->
            val base = if (index < 64) {
                // The first 64 bars range from 0.30 to 0.78 in a repeating 9-step pattern; for
                // example, index 8 gives 0.30 + 8 × 0.06 = 0.78.
                0.30f + ((index % 9) * 0.06f)
            } else {
                // The last 32 bars range from 0.08 to 0.23; for example, index 64 gives 64 % 6 = 4
                // and 0.08 + 4 × 0.03 = 0.20. With these formulas, every value already lies inside
                // the clamp range below.
                0.08f + ((index % 6) * 0.03f)
            }
            base.coerceIn(0.05f, 1.0f)
        }
    )
}

private fun resolveSharedCoverImage(workspaceRoot: Path): Path? {
    // Resolved relative to the workspace root; takeIf returns null unless the path is an existing
    // regular file.
    val sharedCover = workspaceRoot.resolve("tools/preview_cover.jpg")
    return sharedCover.takeIf(Files::isRegularFile)
}

private fun printSkinPreviewUsage() {
    // Printed when the arguments cannot be parsed into a config.
    println("Usage: SkinPreviewMainKt [skin-directory-or-name] [--theme <name>] [--watch|--no-watch] [--listen]")
}

/**
 * Lists only the direct children of the skins root that are directories, then sorts their names in
 * case-sensitive string order. The use block closes the stream even if iteration throws. The call
 * throws if the root cannot be opened as a directory, and since it runs inside remember, that
 * failure happens during composition.
 */
fun discoverSkinDirectories(skinsRoot: Path): List<String> {
    return Files.newDirectoryStream(skinsRoot, "*").use { stream ->
        stream.asSequence()
            .filter(Files::isDirectory)
            .map { it.name }
            .sorted()
            .toList()
    }
}
