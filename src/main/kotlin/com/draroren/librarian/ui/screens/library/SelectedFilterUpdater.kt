/*
 * Exposes the view model's updateSelectedFilter as a plain String callback.
 */
package com.draroren.librarian.ui.screens.library

internal fun selectedFilterUpdater(libraryViewModel: LibraryViewModel): (String) -> Unit = libraryViewModel::updateSelectedFilter
