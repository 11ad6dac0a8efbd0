/*
 * Wraps SkinPackageFiles as a path predicate that is true wherever isExcludedFromFork holds.
 */
package com.draroren.librarian.domain.player2

internal class CreateUserSkinSourceZipFilter(
    private val packageFiles: SkinPackageFiles,
) : (String) -> Boolean {
    override fun invoke(path: String): Boolean = packageFiles.isExcludedFromFork(path)
}
