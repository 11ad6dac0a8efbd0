/*
 * Counts swipe signals: each true emitted into this collector raises the shared tick by one, and
 * false is ignored.
 */
package com.draroren.librarian.ui.screens.player.gallery

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.flow.FlowCollector

internal class SwipeScrollCollector(
  private val swipeTick: MutableIntState,
) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    if (value) {
      swipeTick.intValue = swipeTick.intValue + 1
    }
  }
}
