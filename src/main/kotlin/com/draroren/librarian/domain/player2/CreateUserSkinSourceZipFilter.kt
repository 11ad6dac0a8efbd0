package com.draroren.librarian.domain.player2

/**
 * Wraps isExcludedFromFork as a (String) -> Boolean predicate over package paths.
 */
internal class CreateUserSkinSourceZipFilter(
    private val receiver: SkinPackageFiles,
) : (String) -> Boolean {
    override fun invoke(path: String): Boolean = receiver.isExcludedFromFork(path)
}
