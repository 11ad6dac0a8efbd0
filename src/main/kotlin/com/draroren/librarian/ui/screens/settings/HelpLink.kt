/*
 * Pairs a display label with the URL it points to.
 */
package com.draroren.librarian.ui.screens.settings

data class HelpLink(val label: String, val url: String)
