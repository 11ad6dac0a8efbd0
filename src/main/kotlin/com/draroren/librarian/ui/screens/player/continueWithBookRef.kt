/*
 * Turns the view model's continueWithBook into a callback taking a Book.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.model.Book

internal fun continueWithBookRef(viewModel: PlayerViewModel): (Book) -> Unit = viewModel::continueWithBook
