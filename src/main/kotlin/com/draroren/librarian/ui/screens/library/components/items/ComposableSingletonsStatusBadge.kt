package com.draroren.librarian.ui.screens.library.components.items

import androidx.compose.runtime.Composable
import com.draroren.librarian.domain.model.BookStatus

@Suppress("ktlint:standard:property-naming")
internal object ComposableSingletonsStatusBadgeKt {
  /**
   * There is one sample per status (NotStarted, Reading, Finished), so each badge can be compared
   * side by side.
   */
  internal val `lambda$1134877186`: @Composable () -> Unit =
    @Composable {
      StatusBadge(status = BookStatus.NotStarted)
    }

  internal val `lambda$-1417849486`: @Composable () -> Unit =
    @Composable {
      StatusBadge(status = BookStatus.Reading)
    }

  internal val `lambda$1585826686`: @Composable () -> Unit =
    @Composable {
      StatusBadge(status = BookStatus.Finished)
    }
}
