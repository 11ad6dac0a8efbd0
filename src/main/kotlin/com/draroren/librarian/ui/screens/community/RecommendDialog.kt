/*
 * Shows a dialog that recommends a book to community recipients, or shares it as a QR code and a
 * copyable link. RecommendDialog owns all the state: the tab, the loaded people, the chosen
 * audience, the note, the sending flag and the error. It hands these values and change callbacks
 * down to RecommendTab and RecommendAudiencePicker, which keep no state of their own. On entry it
 * refreshes the community status and loads people only when that refresh returns FULL, so the
 * recommend tab spins until people arrive. Sending runs in the dialog's coroutine scope through
 * sendRecommendation, and sendErrorKey turns HTTP failures into string keys for the error label.
 */
package com.draroren.librarian.ui.screens.community

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.draroren.librarian.data.remote.dto.CommunityPeopleDto
import com.draroren.librarian.domain.backend.bookShareDeepLink
import com.draroren.librarian.domain.community.CommunityMode
import com.draroren.librarian.domain.community.CommunityRepository
import com.draroren.librarian.domain.community.RecommendationAudience
import com.draroren.librarian.ui.components.ConnectionQrCode
import com.draroren.librarian.ui.util.rememberCopyToClipboard
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.ApiException
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * shareBookId only builds the QR link, while serverBookId is the id that gets sent. When
 * serverBookId is null, the send button stays disabled and the recommend tab shows the unavailable
 * notice, but the QR tab still works.
 */
@Composable
fun RecommendDialog(
    shareBookId: Int,
    serverBookId: Int?,
    onDismiss: () -> Unit,
    onSent: (String) -> Unit,
    onLinkCopied: () -> Unit = {},
    repository: CommunityRepository = koinInject(),
) {
    val scope = rememberCoroutineScope()
    // Mode comes from the repository's state flow rather than the refreshStatus result. It decides
    // both whether the send button appears and which branch RecommendTab shows, and it can change
    // after the refresh below completes.
    val communityState by repository.state.collectAsState()
    var selectedTab by remember { mutableStateOf(RecommendDialogTab.RECOMMEND) }
    // Null means people have not been loaded yet, and RecommendTab renders a spinner for it.
    var people by remember { mutableStateOf<CommunityPeopleDto?>(null) }
    var audience by remember { mutableStateOf(RecommendationAudience()) }
    var message by remember { mutableStateOf("") }
    var isSending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on shareBookId, so ApiBaseUrl is read and the link rebuilt only when the book id
    // changes, not on every recomposition.
    val shareLink = remember(shareBookId) { bookShareDeepLink(shareBookId, ApiBaseUrl.get()) }
    val copyToClipboard = rememberCopyToClipboard()

    // Keyed on the repository, so it runs once per repository instance. A failed people() call is
    // replaced with an empty CommunityPeopleDto, so the tab leaves the spinner state. When the
    // mode is not FULL, people stays null, which is harmless because RecommendTab checks the mode
    // first.
    LaunchedEffect(repository) {
        if (repository.refreshStatus() == CommunityMode.FULL) {
            people = repository.people()
                .getOrElse { CommunityPeopleDto() }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            // Only show the send button on the Recommend tab in full community mode.
            if (selectedTab == RecommendDialogTab.RECOMMEND && communityState.mode == CommunityMode.FULL) {
                // The button needs a server id, at least one recipient and no send in flight.
                // Together with isSending being set before the launch, this stops a second tap
                // from starting a duplicate send.
                TextButton(
                    enabled = serverBookId != null && !audience.isEmpty && !isSending,
                    onClick = {
                        val currentServerBookId = serverBookId
                        if (currentServerBookId != null) {
                            // The flag is set and the old error cleared synchronously, before the
                            // coroutine starts, so the next recomposition already disables the
                            // button and hides the stale message. sendRecommendation gets setters
                            // so it can report back into this state.
                            isSending = true
                            error = null
                            scope.launch {
                                sendRecommendation(
                                    repository = repository,
                                    bookId = currentServerBookId,
                                    audience = audience,
                                    message = message,
                                    onSent = onSent,
                                    setErrorMessage = { error = it },
                                    setSending = { isSending = it },
                                )
                            }
                        }
                    },
                ) {
                    Text(stringResource("send"))
                }
            }
        },
        dismissButton = {
            TextButton(onDismiss) { Text(stringResource("cancel")) }
        },
        title = { Text(stringResource("community_recommend_title")) },
        text = {
            Column {
                // Tab strip.
                PrimaryTabRow(selectedTabIndex = selectedTab.ordinal) {
                    Tab(
                        selected = selectedTab == RecommendDialogTab.RECOMMEND,
                        onClick = { selectedTab = RecommendDialogTab.RECOMMEND },
                        text = { Text(stringResource("community_recommend_tab")) },
                    )
                    Tab(
                        selected = selectedTab == RecommendDialogTab.QR_CODE,
                        onClick = { selectedTab = RecommendDialogTab.QR_CODE },
                        text = { Text(stringResource("community_qr_tab")) },
                    )
                }
                Spacer(Modifier.height(16.dp))
                when (selectedTab) {
                    RecommendDialogTab.RECOMMEND -> RecommendTab(
                        mode = communityState.mode,
                        hasServerBook = serverBookId != null,
                        people = people,
                        audience = audience,
                        onAudienceChange = { audience = it },
                        message = message,
                        onMessageChange = {
                            message = it.take(MAX_MESSAGE_LENGTH)
                        },
                        error = error,
                    )
                    RecommendDialogTab.QR_CODE -> ShareQrTab(
                        shareLink = shareLink,
                        onCopy = {
                            copyToClipboard(shareLink)
                            onLinkCopied()
                        },
                    )
                }
            }
        },
    )
}

/** Maps a send failure into a string key for the tab's error label:
 * a 409 means the book was already recommended, a 429 means the request
 * was rate limited, anything else is a generic send failure. */
internal fun sendErrorKey(error: Throwable): String {
    // Any throwable that is not an ApiException yields a null status and falls to the generic key.
    // An IOException, for instance, gives community_send_failed.
    val status = (error as? ApiException)?.statusCode
    return when (status) {
        HttpStatusCode.Conflict -> "community_already_recommended"
        HttpStatusCode.TooManyRequests -> "community_rate_limited"
        else -> "community_send_failed"
    }
}

/**
 * The "Recommend to recipients" tab body: a notice outside full mode or
 * without a server book, a spinner while people load, otherwise the
 * audience picker and the note field.
 */
@Composable
internal fun RecommendTab(
    mode: CommunityMode,
    hasServerBook: Boolean,
    people: CommunityPeopleDto?,
    audience: RecommendationAudience,
    onAudienceChange: (RecommendationAudience) -> Unit,
    message: String,
    onMessageChange: (String) -> Unit,
    error: String?,
) {
    when {
        // This branch is checked before the people check. In DEMO mode the demo text shows even
        // while people is null, and any other non-FULL mode, or FULL mode without a server book,
        // shows community_unavailable.
        mode != CommunityMode.FULL || !hasServerBook -> Text(
            text = stringResource(if (mode == CommunityMode.DEMO) "community_demo_message" else "community_unavailable"),
            style = MaterialTheme.typography.bodyMedium,
        )
        people == null -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            CircularProgressIndicator()
        }
        else -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            RecommendAudiencePicker(
                people = people,
                audience = audience,
                onAudienceChange = onAudienceChange,
                modifier = Modifier.heightIn(max = 280.dp),
            )
            // The parent's onMessageChange decides the stored text, so any length cap is applied
            // there and not in this field.
            OutlinedTextField(
                value = message,
                onValueChange = { onMessageChange(it) },
                label = { Text(stringResource("community_optional_note")) },
                modifier = Modifier.fillMaxWidth(),
                minLines = 2,
            )
            error?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * The picker is stateless. Every toggle builds a modified copy of audience and passes it to
 * onAudienceChange, and nothing changes on screen until the caller feeds that copy back in.
 */
@Composable
fun RecommendAudiencePicker(
    people: CommunityPeopleDto,
    audience: RecommendationAudience,
    onAudienceChange: (RecommendationAudience) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Nothing can be chosen, so a plain notice replaces the list and the function returns early.
    // The same modifier is applied so the notice keeps the caller's height limit.
    if (people.users.isEmpty() && people.groups.isEmpty() && !people.canSendToEveryone) {
        Text(
            stringResource("community_no_people"),
            modifier = modifier,
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }

    LazyColumn(modifier = modifier) {
        item {
            SectionLabel("community_recipients")
        }
        // The "everyone" row exists only when the server allows it. Its checkbox flips the
        // audience's everyone flag independently of any group or user selections.
        if (people.canSendToEveryone) {
            item {
                AudienceRow(
                    label = stringResource("community_everyone"),
                    checked = audience.everyone,
                    onToggle = { onAudienceChange(audience.copy(everyone = !audience.everyone)) },
                )
            }
        }
        if (people.groups.isNotEmpty()) {
            item { SectionLabel("community_groups") }
            // Keys are prefixed by kind, so a group and a user that share an id, such as 7, do not
            // collide as LazyColumn keys.
            items(people.groups, key = { "group-${it.id}" }) { group ->
                AudienceRow(
                    label = group.name,
                    detail = stringResource("community_active_members_count").format(group.memberCount),
                    checked = audience.groupIds.contains(group.id),
                    onToggle = {
                        onAudienceChange(
                            audience.copy(groupIds = audience.groupIds.toggle(group.id)),
                        )
                    },
                )
            }
        }
        if (people.users.isNotEmpty()) {
            item { SectionLabel("community_people") }
            items(people.users, key = { "user-${it.id}" }) { person ->
                val checked = audience.userIds.contains(person.id)
                // A row is enabled when the person accepts recommendations or is already checked.
                // A selected user who does not accept can therefore still be unchecked but, once
                // cleared, cannot be selected again.
                AudienceRow(
                    label = person.name ?: stringResource("community_someone"),
                    checked = checked,
                    enabled = person.acceptsRecommendations || checked,
                    onToggle = {
                        onAudienceChange(
                            audience.copy(userIds = audience.userIds.toggle(person.id)),
                        )
                    },
                )
            }
        }
    }
}

/**
 * Returns a new set instead of mutating. For example, {1, 7}.toggle(7) gives {1}, and
 * {1}.toggle(2) gives {1, 2}.
 */
internal fun Set<Int>.toggle(id: Int): Set<Int> = if (contains(id)) this - id else this + id

@Composable
internal fun SectionLabel(key: String) {
    Text(
        stringResource(key),
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
}

@Composable
internal fun AudienceRow(
    label: String,
    checked: Boolean,
    onToggle: () -> Unit,
    detail: String? = null,
    enabled: Boolean = true,
) {
    // The whole row and the checkbox share the enabled flag and both call onToggle. The checkbox
    // ignores the Boolean it is given, so the audience flips in exactly one place.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onToggle),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, enabled = enabled, onCheckedChange = { onToggle() })
        Column {
            Text(label, style = MaterialTheme.typography.bodyLarge)
            detail?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
internal fun ShareQrTab(shareLink: String, onCopy: () -> Unit) {
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The code is drawn at a fixed 200 dp with a white background behind it, whatever the
        // dialog's colour scheme is.
        ConnectionQrCode(
            content = shareLink,
            modifier = Modifier
                .size(200.dp)
                .background(Color.White),
        )
        Text(
            stringResource("book_details_share_qr_hint"),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
        TextButton(onCopy) { Text(stringResource("book_details_copy_link")) }
    }
}

@Preview
@Composable
private fun RecommendAudiencePickerPreview() {
    MaterialTheme {
        // The preset audience ids 1 and 7 match a user and a group in previewPeople, so one person
        // row and one group row render checked.
        RecommendAudiencePicker(
            people = previewPeople,
            audience = RecommendationAudience(userIds = setOf(1), groupIds = setOf(7)),
            onAudienceChange = {},
        )
    }
}

@Preview
@Composable
private fun RecommendAudiencePickerEmptyPreview() {
    MaterialTheme {
        // Renders the picker with a default-constructed CommunityPeopleDto and an empty audience.
        RecommendAudiencePicker(
            people = CommunityPeopleDto(),
            audience = RecommendationAudience(),
            onAudienceChange = {},
        )
    }
}

@Preview
@Composable
private fun RecommendTabDemoPreview() {
    MaterialTheme {
        // DEMO mode with null people renders the demo text, not the spinner, because RecommendTab
        // tests the mode first.
        RecommendTab(
            mode = CommunityMode.DEMO,
            hasServerBook = false,
            people = null,
            audience = RecommendationAudience(),
            onAudienceChange = {},
            message = "",
            onMessageChange = {},
            error = null,
        )
    }
}

@Preview
@Composable
private fun ShareQrTabPreview() {
    MaterialTheme {
        // A literal link is used here, so ApiBaseUrl is not read and bookShareDeepLink is not
        // called.
        ShareQrTab(shareLink = "librarian://book?bookId=1", onCopy = {})
    }
}

/**
 * Alex accepts recommendations, while Sam leaves that flag at the DTO default. Group 7's
 * memberCount of 6 is formatted into the community_active_members_count detail text.
 */
internal val previewPeople = CommunityPeopleDto(
    users = listOf(
        com.draroren.librarian.data.remote.dto.CommunityPersonDto(
            id = 1,
            name = "Alex",
            acceptsRecommendations = true,
        ),
        com.draroren.librarian.data.remote.dto.CommunityPersonDto(
            id = 2,
            name = "Sam",
        ),
    ),
    groups = listOf(
        com.draroren.librarian.data.remote.dto.CommunityGroupDto(
            id = 7,
            name = "Book club",
            memberCount = 6,
            isMember = true,
        ),
    ),
    canSendToEveryone = true,
)

/**
 * Applied in the dialog's onMessageChange, which truncates the note to this many characters.
 */
private const val MAX_MESSAGE_LENGTH = 500
