/*
 * Lists a Drive folder's children given only its path, through the supplied DriveBookBrowser.
 */
package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.domain.backend.drive.DriveBookBrowser
import com.draroren.librarian.domain.backend.drive.DriveItem

/**
 * Builds a Folder with an empty first argument and the path in both remaining slots, then returns
 * whatever listChildren returns.
 */
internal suspend fun listDriveChildren(
    pickerBrowser: DriveBookBrowser,
    path: String
) = pickerBrowser.listChildren(DriveItem.Folder("", path, path))
