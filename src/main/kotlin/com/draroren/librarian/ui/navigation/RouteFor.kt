/*
 * Maps each Destination to a route string; a new Destination subtype needs a branch here.
 */
package com.draroren.librarian.ui.navigation

fun routeFor(destination: Destination): String = when (destination) {
    Destination.BlockedItems -> Screen.BlockedItems.route
    is Destination.Legacy -> destination.route
}
