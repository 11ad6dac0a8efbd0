/*
 * Gives the view model's syncFromRemote as a bound, no-argument callback.
 */
package com.draroren.librarian.ui.screens.player

internal fun syncFromRemoteRef(viewModel: PlayerViewModel): () -> Unit = viewModel::syncFromRemote
