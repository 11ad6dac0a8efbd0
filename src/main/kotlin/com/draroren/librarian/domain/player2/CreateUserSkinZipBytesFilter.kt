/*
 * A stateless path predicate that delegates every check to SkinPackageFiles.isInternalFile.
 */
package com.draroren.librarian.domain.player2

internal class CreateUserSkinZipBytesFilter(
    private val packageFiles: SkinPackageFiles,
) : (String) -> Boolean {
    override fun invoke(path: String): Boolean = packageFiles.isInternalFile(path)
}
