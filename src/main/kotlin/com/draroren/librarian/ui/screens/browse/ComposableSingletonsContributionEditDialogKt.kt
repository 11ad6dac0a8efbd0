package com.draroren.librarian.ui.screens.browse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.stringResource

/**
 * Holds the dialog's fixed pieces of content; each val is built once when the object loads, and
 * every caller shares that same lambda.
 */
public object ComposableSingletonsContributionEditDialogKt {
  /**
   * The RowScope receiver lets this be passed where row content is expected, such as a button's
   * content slot.
   */
  internal val `lambda$17211083`: @Composable RowScope.() -> Unit = {
    Text(stringResource("cancel"))
  }

  internal val `lambda$-72849207`: @Composable RowScope.() -> Unit = {
    Text(stringResource("contribution_edit_submit_button"))
  }

  /**
   * Plain lambda with no receiver, so it fits label and title slots instead.
   */
  internal val `lambda$465978337`: @Composable () -> Unit = {
    Text(stringResource("fix_match_title_label"))
  }

  // Sample dialog with a fixed book and no-op callbacks
  internal val `lambda$-593855199`: @Composable () -> Unit = {
    ContributionEditDialog(
      Book(
        1,
        "The Name of the Wind",
        "Patrick Rothfuss",
        null,
        "Rupert Degas",
        "The Kingkiller Chronicle",
        1,
        null,
        listOf("Fantasy"),
        "An epic tale.",
        100500,
        4.5f,
        2007,
        "",
        "",
        450000000L,
        "2024-01-11"
      ),
      {},
      { _, _, _, _, _, _, _ -> }
    )
  }

  internal val `lambda$-920794152`: @Composable () -> Unit = {
    Text(stringResource("contribution_edit_series_number_label"))
  }

  internal val `lambda$-1034404647`: @Composable () -> Unit = {
    Text(stringResource("contribution_edit_description_label"))
  }

  internal val `lambda$-1615130032`: @Composable () -> Unit = {
    Text(stringResource("contribution_edit_title"))
  }
}
