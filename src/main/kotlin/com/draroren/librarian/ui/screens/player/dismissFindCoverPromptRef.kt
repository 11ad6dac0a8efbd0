/*
 * Gives the view model's dismissFindCoverPrompt as a bound, no-argument callback.
 */
package com.draroren.librarian.ui.screens.player

internal fun dismissFindCoverPromptRef(viewModel: PlayerViewModel): () -> Unit = viewModel::dismissFindCoverPrompt
