package com.draroren.librarian.ui

import androidx.compose.runtime.MutableState

/** Updates the status bar icon color. */
internal fun setStatusBarDarkIcons(
    statusBarDarkIconsState: MutableState<Boolean>,
    defaultUseDarkIcons: Boolean,
) {
    // Overwrites any earlier value with the supplied default every time.
    statusBarDarkIconsState.value = defaultUseDarkIcons
}
