/*
 * Holds composable lambdas as shared values, built once when the object is first used and then
 * reused by callers. Each one shows a Text looked up by string resource key, except one that draws
 * the contribution edit dialog with sample data.
 */
package com.draroren.librarian.ui.screens.browse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.stringResource

public object ComposableSingletonsContributionEditDialogKt {
  /**
   * The RowScope receiver lets this lambda fill a Row-based slot, such as a button's content.
   */
  internal val cancelText: @Composable RowScope.() -> Unit = {
    Text(stringResource("cancel"))
  }

  internal val submitText: @Composable RowScope.() -> Unit = {
    Text(stringResource("contribution_edit_submit_button"))
  }

  internal val titleLabelText: @Composable () -> Unit = {
    Text(stringResource("fix_match_title_label"))
  }

  // Sample dialog with a fixed book and no-op callbacks
  internal val contributionEditDialogPreview: @Composable () -> Unit = {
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

  internal val seriesNumberLabelText: @Composable () -> Unit = {
    Text(stringResource("contribution_edit_series_number_label"))
  }

  internal val descriptionLabelText: @Composable () -> Unit = {
    Text(stringResource("contribution_edit_description_label"))
  }

  /**
   * The dialog heading, read from its own resource key.
   */
  internal val dialogTitleText: @Composable () -> Unit = {
    Text(stringResource("contribution_edit_title"))
  }
}
