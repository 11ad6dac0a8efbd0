/*
 * Lists three tabs, inbox, sent and settings, visible only within this file.
 */
package com.draroren.librarian.ui.screens.community

private enum class RecommendationsTab {
    INBOX,
    SENT,
    SETTINGS,
}
