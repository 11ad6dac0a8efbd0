/*
 * Holds composable lambdas for the pending contributions screen: a title, a back-arrow icon, four
 * text labels taking a RowScope receiver, and a sample contribution card. Each lambda is a val in
 * a nested object, so every access returns the same instance. Text comes from stringResource keys.
 */
package com.draroren.librarian.ui.screens.contributions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.draroren.librarian.domain.model.ContributionStatus
import com.draroren.librarian.domain.model.FieldChange
import com.draroren.librarian.domain.model.PendingContribution
import com.draroren.librarian.ui.util.stringResource

/** Internal composable lambdas cached by the Compose compiler. */
internal object ComposableSingletons {
    object PendingContributionsScreenKt {
        internal val titleLambda: @Composable () -> Unit = {
            Text(stringResource("pending_contributions_title"))
        }

        /**
         * The content description gives the icon-only back control an accessible label.
         */
        internal val backIconLambda: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource("back"),
            )
        }

        /**
         * The RowScope receiver lets this label and the next three be passed wherever Row-scoped
         * content is expected, such as Material3 button content.
         */
        internal val clearReviewedLambda: @Composable RowScope.() -> Unit = {
            Text(text = stringResource("pending_contributions_clear_reviewed"))
        }

        /**
         * Drawn in the theme's error color, unlike the other labels.
         */
        internal val retractLambda: @Composable RowScope.() -> Unit = {
            Text(
                stringResource("pending_contributions_retract"),
                color = MaterialTheme.colorScheme.error,
            )
        }

        internal val dismissLambda: @Composable RowScope.() -> Unit = {
            Text(stringResource("pending_contributions_dismiss"))
        }

        /**
         * Reuses a book_details key rather than a pending_contributions one, so changing that
         * string also changes this label.
         */
        internal val submitLambda: @Composable RowScope.() -> Unit = {
            Text(stringResource("book_details_submit_local_edits"))
        }

        /**
         * Sample card with one edited field (author) and one newly added field (narrator, whose
         * originalValue is null). The two empty lambdas fill the card's last two parameters, so
         * its actions do nothing here.
         */
        internal val contributionCardPreviewLambda: @Composable () -> Unit = {
            ContributionCard(
                PendingContribution(
                    id = "c1",
                    bookId = 1,
                    bookTitle = "The Name of the Wind",
                    changes = mapOf(
                        "author" to FieldChange(
                            originalValue = "Patrick Rothfuss",
                            newValue = "Pat Rothfuss",
                        ),
                        "narrator" to FieldChange(
                            originalValue = null,
                            newValue = "Rupert Degas",
                        ),
                    ),
                    createdAt = 1_700_000_000_000,
                    status = ContributionStatus.SUBMITTED,
                ),
                {},
                {},
            )
        }
    }
}
