/*
 * Sign-in choices for selectedTab, each holding a fixed display label.
 */
package com.draroren.librarian.ui.screens.settings

internal enum class DrarorenSignInTab(val label: String) {
    MAGIC_LINK("Magic Link"),
    USERNAME("Username"),
    EMAIL("Email")
}
