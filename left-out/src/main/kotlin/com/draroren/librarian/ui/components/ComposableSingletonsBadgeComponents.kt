/*
 * Supplies fixed composable bodies for the badge screens: an empty-state card body, two text
 * labels and previews of the badge item, stats card, progress indicator and notification toast.
 * Every visible string except the trophy emoji and the stats preview's "New Series" is looked up
 * through stringResource by key, so wording follows the resources rather than the code. The
 * previews feed sample values, including previewBadgeEarned and previewBadgeInProgress, into those
 * components, and the stats preview passes null for three of its eight fields. Nothing here holds
 * state, so the lambdas can be used in any order.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draroren.librarian.domain.model.BadgeStatsDetails
import com.draroren.librarian.ui.util.stringResource

/**
 * Each lambda is a val in a single object, so it is created once and the same instance is handed
 * over on every use rather than a new lambda being built per call; internal limits access to this
 * module.
 */
internal object `ComposableSingletons$BadgeComponentsKt` {
    /** Card content shown when there are no badges yet. */
    internal val `lambda$-18420726`: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = {
                Text(
                    text = "🏆",
                    fontSize = 48.sp
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource("badges_empty"),
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = stringResource("badges_empty_sub"),
                    color = MaterialTheme.colorScheme.onSurface.copy(0.7f),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center
                )
            }
        )
    }

    /** Label of the button that opens all badges. */
    internal val `lambda$549370924`: @Composable RowScope.() -> Unit = {
        Text(stringResource("profile_view_all_badges"))
    }

    internal val `lambda$1744105461`: @Composable () -> Unit = {
        Text(stringResource("badges_all"))
    }

    /** Preview of an earned badge. */
    internal val `lambda$-1805058240`: @Composable () -> Unit = {
        BadgeItem(previewBadgeEarned, Modifier.width(100.dp))
    }

    /** Preview of a badge still in progress. */
    internal val `lambda$-937437531`: @Composable () -> Unit = {
        BadgeItem(previewBadgeInProgress, Modifier.width(100.dp))
    }

    /** Preview of the badge statistics card. */
    internal val `lambda$1694248621`: @Composable () -> Unit = {
        BadgeStatsCard(
            BadgeStatsDetails(12, 850, null, null, 3, "New Series", 12, null),
            Modifier.fillMaxWidth()
        )
    }

    /** Preview of the badge progress indicator. */
    internal val `lambda$510321658`: @Composable () -> Unit = {
        BadgeProgressIndicator(
            66,
            color = MaterialTheme.colorScheme.primary
        )
    }

    /** Preview of the badge notification toast. */
    internal val `lambda$-2064309856`: @Composable () -> Unit = {
        BadgeNotificationToast(previewBadgeEarned, {
        })
    }
}
