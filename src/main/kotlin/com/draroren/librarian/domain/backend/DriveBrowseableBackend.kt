package com.draroren.librarian.domain.backend

import com.draroren.librarian.domain.backend.drive.DriveBookBrowser

/**
 * Drive-backed backend that exposes a [browser] for its files.
 */
interface DriveBrowseableBackend : BackendSource {
    /**
     * This is nullable, so callers must handle a backend that has no browser.
     */
    val browser: DriveBookBrowser?
}
