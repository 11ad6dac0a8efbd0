/*
 * Turns BadgeViewModel.setSortOrder into a plain function value through Kotlin delegation.
 */
package com.draroren.librarian.ui.screens.badges

private class BadgeSortOrderSetter(
    receiver: BadgeViewModel
) : (BadgeSortOrder) -> Unit by receiver::setSortOrder
