/*
 * Holds fixed composable lambdas for the history screen: its title, a back-arrow icon, the
 * received and sent tab labels, and a preview of the history list. Each lambda is stored once in
 * an object, so every use refers to the same instance. All visible text is looked up by key
 * through stringResource.
 */
package com.draroren.librarian.ui.screens.messages

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.draroren.librarian.domain.community.HistoryDirection
import com.draroren.librarian.domain.community.HistoryEntry
import com.draroren.librarian.domain.community.HistoryKind
import com.draroren.librarian.ui.util.stringResource

object ComposableSingletonsHistoryScreenKt {
  /**
   * Plain title text with no style of its own; it takes whatever style an enclosing
   * ProvideTextStyle sets.
   */
  internal val historyTitleText: @Composable () -> Unit = {
    Text(stringResource("history_title"))
  }

  /**
   * Wraps the title lambda in titleMedium, so its Text inherits that typography.
   */
  internal val historyTitleStyled: @Composable () -> Unit = {
    ProvideTextStyle(MaterialTheme.typography.titleMedium, historyTitleText)
  }

  /**
   * The content description labels the arrow for accessibility services.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("back"))
  }

  /**
   * Label for the received tab, looked up by key.
   */
  internal val receivedTabText: @Composable () -> Unit = {
    Text(stringResource("history_tab_received"))
  }

  /**
   * Label for the sent tab, the counterpart of the received tab above.
   */
  internal val sentTabText: @Composable () -> Unit = {
    Text(stringResource("history_tab_sent"))
  }

  // Preview of the history list with sample entries and no-op callbacks.
  internal val historyPreview: @Composable () -> Unit = {
    val entries = listOf(HistoryEntry(kind = HistoryKind.RECOMMENDATION, direction = HistoryDirection.RECEIVED, remoteId = 5, createdAtMs = 1_700_000_000_000L, body = "You will love this one.", counterpartName = "Alex", bookId = 42, bookTitle = "Dune", reaction = "loved"), HistoryEntry(kind = HistoryKind.MESSAGE, direction = HistoryDirection.RECEIVED, remoteId = 1, createdAtMs = 1_600_000_000_000L, subject = "Welcome", body = "Glad you joined.", counterpartId = 9, counterpartName = "Admin"))
    val state = HistoryUiState(received = entries)
    HistoryContent(state, { }, { }, { }, { })
  }
}
