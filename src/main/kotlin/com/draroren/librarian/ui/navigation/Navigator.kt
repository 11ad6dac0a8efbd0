package com.draroren.librarian.ui.navigation

/**
 * Interface for navigation operations.
 * Abstracts platform-specific navigation implementations.
 */
interface Navigator {
    /**
     * Navigates to the specified destination.
     */
    fun navigate(destination: Destination)
    
    /**
     * Pops the back stack.
     */
    fun popBackStack()
}
