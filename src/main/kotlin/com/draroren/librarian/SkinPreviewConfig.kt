/*
 * Builds a skin-preview configuration from command-line arguments, relative to the current working
 * directory. The composeApp/src-skins folder must exist there, and discoverSkinDirectories must
 * return at least one entry. parse walks the arguments once. It returns null on an unknown flag,
 * on a --theme with no value, or when either requirement fails. Otherwise resolveInitialSkinName
 * chooses the starting skin from the bare argument.
 */
package com.draroren.librarian

import java.nio.file.Files
import java.nio.file.Path

internal data class SkinPreviewConfig(
    val workspaceRoot: Path,
    val skinsRoot: Path,
    val initialSkinName: String,
    val themeName: String,
    val watch: Boolean,
    val listen: Boolean,
) {
    companion object {
        fun parse(args: Array<String>): SkinPreviewConfig? {
            // Defaults: Light theme, watching on, listening off.
            var themeName = "Light"
            var watch = true
            var listen = false
            var requestedSkin: String? = null

            val workspaceRoot =
                Path
                    .of(".")
                    .toAbsolutePath()
                    .normalize()
            val skinsRoot = workspaceRoot.resolve("composeApp/src-skins")
            val isSkinsRootDirectory = Files.isDirectory(skinsRoot)
            if (!isSkinsRootDirectory) {
                return null
            }

            var index = 0
            // A manual index is used because --theme consumes two entries. For repeated options
            // the last one wins, so "a b" requests b and "--no-watch --watch" leaves watching on.
            while (index < args.size) {
                when (val argument = args[index]) {
                    "--theme" -> {
                        themeName =
                            args.getOrNull(index + 1)
                                ?: return null
                        index += 2
                    }

                    "--watch" -> {
                        watch = true
                        index += 1
                    }

                    "--no-watch" -> {
                        watch = false
                        index += 1
                    }

                    "--listen" -> {
                        listen = true
                        index += 1
                    }

                    else -> {
                        // Only a double dash marks a flag, so "-x" is taken as a skin name.
                        if (argument.startsWith("--")) {
                            return null
                        }
                        requestedSkin = argument
                        index += 1
                    }
                }
            }

            val availableSkins = discoverSkinDirectories(skinsRoot)
            if (availableSkins.isEmpty()) {
                return null
            }

            val initialSkinName =
                resolveInitialSkinName(
                    requestedSkin = requestedSkin,
                    skinsRoot = skinsRoot,
                    availableSkins = availableSkins,
                )

            return SkinPreviewConfig(
                workspaceRoot = workspaceRoot,
                skinsRoot = skinsRoot,
                initialSkinName = initialSkinName,
                themeName = themeName,
                watch = watch,
                listen = listen,
            )
        }

        private fun resolveInitialSkinName(
            requestedSkin: String?,
            skinsRoot: Path,
            availableSkins: List<String>,
        ): String {
            // Picks "Default" when it is listed, otherwise the first entry, so the order
            // discoverSkinDirectories returns decides the fallback.
            val defaultName = availableSkins.firstOrNull { it == "Default" } ?: availableSkins.first()
            if (requestedSkin == null) {
                return defaultName
            }

            // Tries the last path segment first, so "some/dir/Neon" selects Neon whenever Neon is
            // listed.
            Path
                .of(requestedSkin)
                .fileName
                ?.toString()
                ?.takeIf(availableSkins::contains)
                ?.let { return it }

            // Otherwise the request is resolved under skinsRoot and normalized. For example,
            // "Retro/." has the last segment ".", which fails above, but it normalizes to
            // skinsRoot/Retro and is accepted if that is a directory and Retro is listed.
            val requestedPath =
                skinsRoot
                    .resolve(requestedSkin)
                    .normalize()
            if (Files.isDirectory(requestedPath) && requestedPath.fileName?.toString() in availableSkins) {
                return requestedPath.fileName.toString()
            }

            // A request that matches no skin falls back to the default instead of making parse
            // return null.
            return defaultName
        }
    }
}
