/*
 * A Compose dialog that collects a feedback category, a free-text message and two data-inclusion
 * flags, then passes them to onSubmit. Its local state starts from the initial parameters and is
 * re-seeded whenever the matching parameter changes, which discards what the user typed or picked.
 * The chips and the text field change that state, and Send calls onSubmit with the current values.
 * After Send, isSubmitting locks every input and blocks dismissal, and nothing in this code sets
 * it back to false.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.draroren.librarian.domain.feedback.FeedbackCategory
import com.draroren.librarian.ui.util.stringResource

/**
 * onSubmit receives the category, message, related-data flag and full-data flag in that order. A
 * null initialIncludeRelatedData means the default comes from the category.
 */
@Composable
fun BugReportDialog(
    onDismiss: () -> Unit,
    initialMessage: String = "",
    initialCategory: FeedbackCategory = FeedbackCategory.BUG,
    initialIncludeRelatedData: Boolean? = null,
    initialIncludeFullData: Boolean = false,
    onStartVoiceReport: (() -> Unit)? = null,
    onSubmit: (FeedbackCategory, String, Boolean, Boolean) -> Unit
) {
    // Keyed on initialCategory, so passing a different initial category replaces the user's
    // current choice.
    var selectedCategory by remember(initialCategory) { mutableStateOf(initialCategory) }
    var message by remember(initialMessage) { mutableStateOf(initialMessage) }
    // Without an explicit initial value, related data is included by default only for bug reports
    var includeRelatedData by remember(initialCategory, initialIncludeRelatedData) {
        // This block also reruns when only initialIncludeRelatedData changes, and then it reads
        // the current selectedCategory. For example, if the user picked SUGGESTION and the
        // parameter becomes null, the flag resets to false.
        mutableStateOf(initialIncludeRelatedData ?: (selectedCategory == FeedbackCategory.BUG))
    }
    var includeFullData by remember(initialIncludeFullData) { mutableStateOf(initialIncludeFullData) }
    // This is not keyed, so it survives parameter changes and stays true once set.
    var isSubmitting by remember { mutableStateOf(false) }

    // Tapping outside or pressing back is ignored while a submission is in progress, matching the
    // disabled Cancel button.
    AlertDialog(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        icon = { Icon(Icons.Filled.BugReport, contentDescription = null) },
        title = { Text(stringResource("report_bug")) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = stringResource("feedback_category"),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only BUG and SUGGESTION are offered here. If COMMENT arrives through
                    // initialCategory, neither chip shows as selected until the user picks one.
                    listOf(FeedbackCategory.BUG, FeedbackCategory.SUGGESTION).forEach { category ->
                        FilterChip(
                            selected = selectedCategory == category,
                            onClick = {
                                selectedCategory = category
                                if (category == FeedbackCategory.BUG) {
                                    // Choosing BUG forces related data on, while choosing
                                    // SUGGESTION leaves the flag as it was.
                                    includeRelatedData = true
                                }
                            },
                            label = {
                                Text(
                                    when (category) {
                                        // The when is used as a value, so it must cover every
                                        // FeedbackCategory. That is why the COMMENT branch exists,
                                        // even though this list never renders it.
                                        FeedbackCategory.BUG -> stringResource("feedback_category_bug")
                                        FeedbackCategory.SUGGESTION -> stringResource("feedback_category_suggestion")
                                        FeedbackCategory.COMMENT -> stringResource("feedback_category_comment")
                                    }
                                )
                            },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
                // The voice chip appears only when a callback is given, and it is disabled during
                // submission like the other inputs.
                if (onStartVoiceReport != null) {
                    AssistChip(
                        onClick = onStartVoiceReport,
                        label = { Text(stringResource("bug_report_voice_record")) },
                        leadingIcon = {
                            Icon(
                                imageVector = Icons.Filled.Mic,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp)
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isSubmitting
                    )
                }
                // The field keeps at least 160dp of height and shows up to 8 lines. Its content is
                // passed to onSubmit untrimmed, and the blank check only decides whether sending
                // is allowed.
                OutlinedTextField(
                    value = message,
                    onValueChange = { message = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 160.dp),
                    enabled = !isSubmitting,
                    label = { Text(stringResource("describe_issue")) },
                    maxLines = 8
                )

                HorizontalDivider()

                // Both option chips use weight(1f) to split the row evenly and share a fixed 86dp
                // height, so they stay aligned when a label wraps.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // This chip toggles the same state that the category chips and the initial
                    // parameters seed, so its shown value can change when BUG is picked.
                    FilterChip(
                        selected = includeRelatedData,
                        onClick = { includeRelatedData = !includeRelatedData },
                        label = {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.Description,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp)
                                )
                                Text(stringResource("include_recent_activity"))
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(86.dp),
                        enabled = !isSubmitting
                    )
                    // This toggle is independent of the category and starts only from
                    // initialIncludeFullData.
                    FilterChip(
                        selected = includeFullData,
                        onClick = { includeFullData = !includeFullData },
                        label = {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.Folder,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp)
                                )
                                Text(stringResource("include_full_dataset"))
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(86.dp),
                        enabled = !isSubmitting
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    if (message.isNotBlank()) {
                        // The flag is set before onSubmit, so the next recomposition disables the
                        // button and inputs and a second tap cannot send twice.
                        isSubmitting = true
                        // The snapshot passed here is the state at the moment of the tap. Later
                        // edits are impossible while isSubmitting stays true.
                        onSubmit(selectedCategory, message, includeRelatedData, includeFullData)
                    }
                },
                enabled = message.isNotBlank() && !isSubmitting
            ) {
                // While submitting, a small spinner replaces the Send label and the button stays
                // disabled.
                if (isSubmitting) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                } else {
                    Text(stringResource("send"))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSubmitting) {
                // Cancel calls onDismiss directly, so the caller decides whether the dialog
                // actually closes.
                Text(stringResource("cancel"))
            }
        }
    )
}

/**
 * The preview shows the default BUG category with a prefilled message and related data turned on
 * explicitly, which lets Send render as enabled.
 */
@Preview
@Composable
private fun BugReportDialogPreview() {
    MaterialTheme {
        BugReportDialog(
            onDismiss = { },
            initialMessage = "The app crashes when I tap on a contact.",
            initialIncludeRelatedData = true
        ) { _, _, _, _ -> }
    }
}
