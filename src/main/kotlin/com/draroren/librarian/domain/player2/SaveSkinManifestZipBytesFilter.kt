/*
 * Delegates each path check to SkinPackageFiles.isInternalFile, the same test
 * CreateUserSkinZipBytesFilter uses.
 */
package com.draroren.librarian.domain.player2

internal class SaveSkinManifestZipBytesFilter(
    private val packageFiles: SkinPackageFiles,
) : (String) -> Boolean {
    override fun invoke(path: String): Boolean = packageFiles.isInternalFile(path)
}
