package com.draroren.librarian.domain.player2

/**
 * Classification of Player2 skin-package files by role.
 *
 * Kept as pure string helpers (no file I/O).
 *
 * "Internal" means the app-managed conversion state (`.extracted_v3`,
 * `.checksum`, `.zip_size`), never included in a fork.
 *
 * "Preview" means the bundled root-level preview images (`preview.png`,
 * `preview_dark.png`, …), also excluded from forks.
 */
object SkinPackageFiles {

    private val internalNames = setOf(".extracted_v3", ".checksum", ".zip_size")

    // Root-level preview images: preview.png or preview_<name>.png.
    private val previewName = Regex("^preview(_[a-z]+)?\\.png$")

    fun isInternalFile(relativePath: String): Boolean {
        // Both separators are handled, so these names match at any depth.
        val name = relativePath.substringAfterLast('/').substringAfterLast('\\')
        return name in internalNames
    }

    fun isPreviewFile(relativePath: String): Boolean {
        // Previews count only at the package root.
        if ('/' in relativePath || '\\' in relativePath) return false
        // The regex is lowercase only, so "Preview.png" and "preview_2.png" do not match.
        return previewName.matches(relativePath)
    }

    fun isExcludedFromFork(relativePath: String): Boolean =
        isInternalFile(relativePath) || isPreviewFile(relativePath)
}
