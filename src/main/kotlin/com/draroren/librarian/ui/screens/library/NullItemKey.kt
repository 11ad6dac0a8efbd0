/*
 * Item key function that returns null for every item.
 */
package com.draroren.librarian.ui.screens.library

private val NullItemKey: (Any?) -> Nothing? = { null }
