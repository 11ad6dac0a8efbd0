/*
 * Holds three stored composable lambdas, each rendering StatusBadge for one fixed BookStatus
 * value.
 */
package com.draroren.librarian.ui.screens.library.components.items

import androidx.compose.runtime.Composable
import com.draroren.librarian.domain.model.BookStatus

@Suppress("ktlint:standard:property-naming")
internal object ComposableSingletonsStatusBadgeKt {
  /**
   * Each lambda is built once when the object initialises, and every caller then shares that same
   * instance.
   */
  internal val notStartedSample: @Composable () -> Unit =
    @Composable {
      StatusBadge(status = BookStatus.NotStarted)
    }

  internal val readingSample: @Composable () -> Unit =
    @Composable {
      StatusBadge(status = BookStatus.Reading)
    }

  internal val finishedSample: @Composable () -> Unit =
    @Composable {
      StatusBadge(status = BookStatus.Finished)
    }
}
