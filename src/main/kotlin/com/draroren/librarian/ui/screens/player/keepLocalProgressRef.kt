/*
 * Gives the view model's keepLocalProgress as a bound, no-argument callback.
 */
package com.draroren.librarian.ui.screens.player

internal fun keepLocalProgressRef(viewModel: PlayerViewModel): () -> Unit = viewModel::keepLocalProgress
