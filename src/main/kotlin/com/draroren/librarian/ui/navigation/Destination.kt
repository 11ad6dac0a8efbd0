/*
 * Navigation targets: the blocked-items screen, or any raw route string.
 */
package com.draroren.librarian.ui.navigation

sealed interface Destination {
    data object BlockedItems : Destination
    data class Legacy(val route: String) : Destination
}
