package com.draroren.librarian.ui.voice

import com.draroren.librarian.domain.feedback.FeedbackCategory
import java.util.Locale
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Drives the spoken bug-report wizard: asks whether this is a bug,
 * suggestion or comment, asks the user to describe what happened, and
 * — only if a book title or logs are available — whether to include
 * info about the book and account and whether to include the app's
 * diagnostic logs. It then reads back a summary and asks for a final
 * "confirm" or "cancel" before returning a draft.
 *
 * Each question is spoken via [TextToSpeaker], followed by the
 * listening tone and a one-shot recognition via [VoiceRecognizer].
 */
class VoiceBugReportWizard(
    private val voiceRecognizer: VoiceRecognizer,
    private val textToSpeaker: TextToSpeaker,
    private val listeningTonePlayer: ListeningTonePlayer,
    private val onListeningChanged: (Boolean) -> Unit,
    private val onFieldsUpdated: (FeedbackCategory, String, Boolean, Boolean) -> Unit,
) {

    // Speaks the prompt, then listens once; the listening indicator is on only while waiting for the answer.
    private suspend fun ask(prompt: String): String? {
        textToSpeaker.speakAndAwait(prompt)
        onListeningChanged(true)
        listeningTonePlayer.playListeningTone()
        // Suspends until the recognizer delivers text. The wizard resumes only once per question.
        val result = suspendCancellableCoroutine<String?> { continuation ->
            voiceRecognizer.startListening { spoken -> continuation.resume(spoken) { _, _, _ -> } }
        }
        onListeningChanged(false)
        return result
    }

    /**
     * A null answer counts as no. Matching is by substring on the lowercased text, so any answer
     * without one of these phrases counts as no.
     */
    private fun isAffirmative(answer: String?): Boolean {
        if (answer == null) return false
        val normalized = answer.lowercase()
        if (isNegated(normalized)) return false
        return normalized.contains("yes") ||
            normalized.contains("yeah") ||
            normalized.contains("sure") ||
            normalized.contains("please") ||
            normalized.contains("include") ||
            normalized.contains("do it")
    }

    // True when the lowercased answer contains a negating word such as "no", "not" or "don't";
    // the "not" of "why not" agrees.
    private fun isNegated(normalized: String): Boolean =
        normalized.replace("why not", "").split(Regex("[^a-z'’]+")).any {
            it == "no" || it == "not" || it == "nope" || it == "never" || it == "dont" ||
                it.endsWith("n't") || it.endsWith("n’t")
        }

    /**
     * Runs the full wizard. Returns the answered draft if the user
     * confirms it at the end, or null if nothing was recognized, the
     * description is blank, or the user does not confirm. [bookTitle]
     * and [hasLogs] decide which optional questions get asked.
     */
    suspend fun run(bookTitle: String?, hasLogs: Boolean): VoiceBugReportDraft? {
        // Silence on the first question ends the wizard with no draft.
        val categoryAnswer = ask("Is this a bug, a suggestion, or a comment?")?.lowercase() ?: return null
        // Suggestion and idea are checked before comment. Anything unrecognized, such as "crash",
        // falls back to BUG.
        val category = when {
            "suggestion" in categoryAnswer || "idea" in categoryAnswer -> FeedbackCategory.SUGGESTION
            "comment" in categoryAnswer -> FeedbackCategory.COMMENT
            else -> FeedbackCategory.BUG
        }
        // Publishes the category before the description exists, with related data preselected only
        // for bugs.
        onFieldsUpdated(category, "", category == FeedbackCategory.BUG, false)

        val message = ask("Please describe what happened.")?.trim()
        if (message.isNullOrBlank()) return null
        // Bugs default to including related data. This stands when no book title is given, because
        // the book question is then skipped.
        var includeRelatedData = category == FeedbackCategory.BUG
        onFieldsUpdated(category, message, includeRelatedData, false)

        if (bookTitle != null) {
            val answer = ask("Should I include info about the book you were listening to, $bookTitle, and your account? Say yes or no.")
            // Silence or any non-affirmative reply sets this to false, even overriding the bug
            // default.
            includeRelatedData = isAffirmative(answer)
            onFieldsUpdated(category, message, includeRelatedData, false)
        }
        var includeFullData = false
        if (hasLogs) {
            val answer = ask("Should I also include the app's diagnostic logs? Say yes or no.")
            includeFullData = isAffirmative(answer)
            onFieldsUpdated(category, message, includeRelatedData, includeFullData)
        }

        val summary = buildString {
            append("Here's what I'll send: a ${category.name.lowercase()} report saying: $message. ")
            if (bookTitle != null) {
                append(if (includeRelatedData) "I'll include book and account info. " else "I won't include book or account info. ")
            }
            if (hasLogs) {
                append(if (includeFullData) "I'll include diagnostic logs. " else "I won't include diagnostic logs. ")
            }
            append("Say confirm to send, or cancel to stop.")
        }
        val finalAnswer = ask(summary)?.lowercase() ?: return null
        // "send" or any affirmative phrase also confirms, so "yes" works. Anything else, including
        // "cancel" or silence, returns null.
        val confirmed = "cancel" !in finalAnswer && !isNegated(finalAnswer) &&
            ("confirm" in finalAnswer || "send" in finalAnswer || isAffirmative(finalAnswer))
        return if (confirmed) {
            VoiceBugReportDraft(category, message, includeRelatedData, includeFullData)
        } else {
            null
        }
    }
}
