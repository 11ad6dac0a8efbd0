/*
 * Lists the children at a path by wrapping it in a DriveItem.Folder with empty first and null last
 * fields.
 */
package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.domain.backend.drive.DriveBookBrowser
import com.draroren.librarian.domain.backend.drive.DriveItem

internal suspend fun listPickerFolder(pickerBrowser: DriveBookBrowser, path: String): List<DriveItem> =
    pickerBrowser.listChildren(DriveItem.Folder("", path, null))
