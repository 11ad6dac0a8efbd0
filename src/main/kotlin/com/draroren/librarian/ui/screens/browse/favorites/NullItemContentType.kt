/*
 * Content-type function that returns null for every item it receives.
 */
package com.draroren.librarian.ui.screens.browse.favorites

object NullItemContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
