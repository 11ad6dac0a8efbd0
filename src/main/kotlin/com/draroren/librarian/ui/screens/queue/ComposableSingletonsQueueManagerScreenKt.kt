/*
 * Holds reusable composable lambdas for the queue manager screen: title text, icons, dialog button
 * and field labels, plus two preview bodies. Each one is stored once as a value on a single
 * object, so callers pass the same lambda instance instead of building a new one on every
 * recomposition. Every visible label is looked up through stringResource by key. The styled title
 * reuses the plain title lambda, and the two previews drive QueueManagerScreenContent and
 * AddNoteDialog with callbacks that do nothing.
 */
package com.draroren.librarian.ui.screens.queue

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import com.draroren.librarian.ui.util.stringResource

internal object ComposableSingletonsQueueManagerScreenKt {
    internal val queueManagerTitleText = 
    @Composable
    { Text(text = stringResource("queue_manager_title")) }

    internal val queueManagerTitleStyled = 
    @Composable
    {
        // Wraps the shared title text in titleMedium, so the Text inside picks up that style
        // without setting it itself.
        ProvideTextStyle(
            value = MaterialTheme.typography.titleMedium,
            content = ComposableSingletonsQueueManagerScreenKt.queueManagerTitleText,
        )
    }

    internal val backIcon = 
    @Composable
    {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource("back"),
        )
    }

    internal val queueManagerAddRecommendationIcon = 
    @Composable
    { Icon(imageVector = Icons.Default.Add, contentDescription = stringResource("queue_manager_add_recommendation")) }

    internal val playNowText = 
    @Composable
    { Text(text = stringResource("queue_play_now")) }

    /**
     * A null contentDescription marks this icon as decorative, so accessibility services skip it.
     */
    internal val playNowIcon = 
    @Composable
    { Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null) }

    internal val queueManagerMoveUpIcon = 
    @Composable
    { Icon(imageVector = Icons.Default.ArrowUpward, contentDescription = stringResource("queue_manager_move_up")) }

    internal val queueManagerMoveDownIcon = 
    @Composable
    {
        // There is no separate down-arrow icon here: the up arrow is rotated 180 degrees so it
        // points down.
        Icon(
            imageVector = Icons.Default.ArrowUpward,
            contentDescription = stringResource("queue_manager_move_down"),
            modifier = Modifier.rotate(degrees = 180F),
        )
    }

    /**
     * These three are typed with a RowScope receiver so they fit slots declared as row content,
     * the shape Material3 buttons use for their content.
     */
    internal val queueManagerRemoveText: @Composable RowScope.() -> Unit = 
    { Text(text = stringResource("queue_manager_remove")) }

    internal val addRecommendationConfirmText: @Composable RowScope.() -> Unit = 
    { Text(text = stringResource("add")) }

    internal val addRecommendationCancelText: @Composable RowScope.() -> Unit = 
    { Text(text = stringResource("cancel")) }

    internal val addRecommendationTitleText = 
    @Composable
    { Text(text = stringResource("queue_manager_add_recommendation")) }

    internal val dialogTitleLabelText = 
    @Composable
    { Text(text = stringResource("queue_manager_dialog_title_label")) }

    internal val dialogAuthorLabelText = 
    @Composable
    { Text(text = stringResource("queue_manager_dialog_author_label")) }

    internal val dialogNoteLabelText = 
    @Composable
    { Text(text = stringResource("queue_manager_dialog_note_label")) }

    internal val emptyQueuePreview = 
    @Composable
    {
        // Empty queue with no-op callbacks
        val noOpNavigateBack = remember { {} }
        // remember keeps each no-op lambda as the same instance across recompositions of the
        // preview, so the screen does not see new callbacks each time.
        val noOpMoveUp = remember { { _: Int -> } }
        val noOpPlayBook = remember { { _: Int -> } }
        val noOpRemoveBook = remember { { _: Int -> } }
        val noOpMoveDown = remember { { _: Int -> } }
        // A null queue with no library books drives the screen's empty state.
        QueueManagerScreenContent(
            queue = null,
            libraryBooks = emptyList(),
            onNavigateBack = noOpNavigateBack,
            onPlayBook = noOpPlayBook,
            onRemoveBook = noOpRemoveBook,
            onMoveUp = noOpMoveUp,
            onMoveDown = noOpMoveDown,
        )
    }

    internal val addNoteDialogPreview = 
    @Composable
    {
        // Takes one non-null String and two nullable ones, the parameter shape that
        // AddNoteDialog's onConfirm expects.
        val noOpConfirm = remember { { _: String, _: String?, _: String? -> } }
        val noOpDismiss = remember { {} }
        AddNoteDialog(
            onConfirm = noOpConfirm,
            onDismiss = noOpDismiss,
        )
    }
}
