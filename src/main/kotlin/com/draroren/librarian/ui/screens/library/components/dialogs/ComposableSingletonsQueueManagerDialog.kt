package com.draroren.librarian.ui.screens.library.components.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate

import com.draroren.librarian.ui.util.stringResource

/**
 * ComposableSingletons class for mapping Compose Runtime
 * lambda expressions to objects
 */
internal object ComposableSingletonsQueueManagerDialogKt {
  /**
   * Lambda object for parameterless function literals,
   * to be used as Compose @Composable function types.
   */
  internal val titleText: @Composable () -> Unit = @Composable {
    // The title is looked up by the key "queue_manager_title" rather than written inline; holding
    // the lambda in a val lets every use share one instance.
    Text(
      text = stringResource("queue_manager_title"),
    )
  }

  /**
   * Lambda object for row-scoped function literals,
   * to be used as Compose @Composable row-scope function types.
   */
  internal val closeButtonText: @Composable RowScope.() -> Unit = @Composable {
    // The RowScope receiver lets this close label be passed wherever row-scoped content is
    // expected.
    Text(
      text = stringResource("queue_close"),
    )
  }

  /**
   * Lambda object for parameterless function literals,
   * to be used as Compose @Composable function types.
   */
  internal val moveUpIcon: @Composable () -> Unit = @Composable {
    // The content description names the action for accessibility services; the move-down icon
    // below reuses this same arrow, rotated.
    Icon(
      imageVector = Icons.Default.ArrowUpward,
      contentDescription = stringResource("queue_manager_move_up"),
    )
  }

  /**
   * Lambda object for parameterless function literals,
   * to be used as Compose @Composable function types.
   */
  internal val moveDownIcon: @Composable () -> Unit = @Composable {
    // The upward arrow turned around serves as the "move down" icon
    Icon(
      imageVector = Icons.Default.ArrowUpward,
      contentDescription = stringResource("queue_manager_move_down"),
      modifier = Modifier.rotate(180f),
    )
  }

  /**
   * Lambda object for row-scoped function literals,
   * to be used as Compose @Composable row-scope function types.
   */
  internal val removeButtonText: @Composable RowScope.() -> Unit = @Composable {
    // This is row-scoped like the close label, so it fits the same kind of slot.
    Text(
      text = stringResource("queue_manager_remove"),
    )
  }

  /**
   * Lambda object for parameterless function literals,
   * to be used as Compose @Composable function types.
   */
  internal val emptyQueueSample: @Composable () -> Unit = @Composable {
    // Dialog with no queue, no entries and no-op callbacks
    QueueManagerDialog(
      null,
      emptyList(),
      remember { {} },
      remember { { _: Int -> } },
      remember { { _: Int -> } },
      remember { { _: Int -> } },
    )
  }
}
