package com.draroren.librarian.domain.settings

/**
 * Returns true if the user has not yet configured a local library folder.
 */
fun AppSettings.requiresLibrarySetup(): Boolean {
    // A path of only whitespace also counts as unconfigured, because isBlank is used rather than
    // isEmpty.
    return localLibraryPath.isBlank()
}
