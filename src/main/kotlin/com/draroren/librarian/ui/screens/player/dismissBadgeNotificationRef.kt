/*
 * Gives the view model's dismissBadgeNotification as a bound, no-argument callback.
 */
package com.draroren.librarian.ui.screens.player

internal fun dismissBadgeNotificationRef(viewModel: PlayerViewModel): () -> Unit = viewModel::dismissBadgeNotification
