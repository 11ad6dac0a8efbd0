/*
 * Shows the bug report form until a submission finishes, then replaces it with a result dialog.
 * The form's submit callback runs BugReportManager.submit in a coroutine and stores the outcome as
 * a success flag plus an optional error message. A null state means the form is showing, and a
 * non-null state means the result dialog is. On success the caller's onDismiss runs right away; on
 * failure the result dialog stays until OK clears the state and dismisses.
 */
package com.draroren.librarian.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.draroren.librarian.domain.feedback.BugReportManager
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * "Send feedback" entry point: opens the bug report dialog with an empty or
 * pre-filled message, then shows the outcome of the submission.
 */
@Composable
fun SendFeedbackDialog(
    onDismiss: () -> Unit,
    initialMessage: String = "",
) {
    val bugReportManager: BugReportManager = koinInject()
    // The scope is tied to this composable, so leaving the composition cancels a submission still
    // running.
    val scope = rememberCoroutineScope()
    var submitResult by remember { mutableStateOf<Pair<Boolean, String?>?>(null) }

    // Copied into a local so the null check can smart-cast, which a delegated property does not
    // allow.
    val result = submitResult
    if (result == null) {
        // Remembered so the download-trouble check runs once while the form stays composed, not on
        // every recomposition.
        val hasDownloadTrouble = remember { bugReportManager.hasDownloadTrouble() }
        BugReportDialog(
            onDismiss = onDismiss,
            initialMessage = initialMessage,
            initialIncludeFullData = hasDownloadTrouble,
            onSubmit = { category, message, includeRelatedData, includeFullData ->
                scope.launch {
                    val submitResultValue =
                        bugReportManager.submit(
                            category,
                            message,
                            includeRelatedData,
                            includeFullData,
                        )
                    // The message is null on success, and also when the failure's exception
                    // carries no message.
                    submitResult = submitResultValue.isSuccess to submitResultValue.exceptionOrNull()?.message
                    // On failure nothing is dismissed, so the next recomposition shows the result
                    // dialog with the error.
                    if (submitResultValue.isSuccess) onDismiss()
                }
            },
        )
    } else {
        val (success, errorMsg) = result
        BugReportResultDialog(success, errorMsg) {
            // Resetting first means the form, not the old result, would show if this dialog stays
            // composed.
            submitResult = null
            onDismiss()
        }
    }
}

/** The outcome of a sent bug report: a success note, or the error (a generic text when it has none). */
@Composable
internal fun BugReportResultDialog(success: Boolean, errorMsg: String?, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource("common_ok"))
            }
        },
        title = {
            Text(
                text =
                    stringResource(
                        if (success) {
                            "player_bug_report_success_title"
                        } else {
                            "player_bug_report_failure_title"
                        },
                    ),
            )
        },
        text = {
            Text(
                text =
                    if (success) {
                        stringResource("player_bug_report_success_body")
                    } else {
                        // An exception message is shown as is, and the localized fallback only
                        // when there is none.
                        errorMsg ?: stringResource("player_bug_report_failure_fallback")
                    },
            )
        },
    )
}
