/*
 * Carries a genre's id together with its display name as one value.
 */
package com.draroren.librarian.ui.screens.browse.author

data class GenreContext(val genreId: Int, val genreName: String)
