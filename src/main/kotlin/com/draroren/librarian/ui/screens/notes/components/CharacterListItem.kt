/*
 * Renders a clickable card that summarises one book character: its name, a series chip, its
 * summary, up to three bullet points and a one-line list of related characters. Related characters
 * are gathered in two directions. Outgoing links come from the character's own links. Incoming
 * links come from other characters in allCharacters that point to it, with their relationship
 * passed through inverseRelationship. The card colour comes from the character's colour tag
 * through noteTagToColor, and the two previews exercise the outgoing and incoming paths.
 */
package com.draroren.librarian.ui.screens.notes.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.model.BookCharacter
import com.draroren.librarian.domain.model.LinkedCharacter
import com.draroren.librarian.domain.model.inverseRelationship
import com.draroren.librarian.ui.util.stringResource

/**
 * With the default empty allCharacters no link can be resolved, so outgoing links are dropped, no
 * incoming links are found, and the related-characters line is not shown.
 */
@Composable
fun CharacterListItem(
    character: BookCharacter,
    allCharacters: List<BookCharacter> = emptyList(),
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Ids this character already links to; the incoming pass skips these so that two characters
    // linking to each other appear once, under the outgoing relationship.
    val ownLinkedIds = character.linkedCharacters.map { it.characterId }.toSet()
    val effectiveLinks: List<Pair<BookCharacter, String>> = buildList {
        // Outgoing: direct links stored on this character
        for (link in character.linkedCharacters) {
            // A link whose target id is missing from allCharacters is skipped rather than shown,
            // and a link repeated in the list is added once per entry.
            val linked = allCharacters.find { it.id == link.characterId } ?: continue
            add(linked to link.relationship)
        }
        // Incoming: characters that link to this one (other doesn't already show it via outgoing)
        for (other in allCharacters) {
            // Skips the character itself, which allCharacters may contain, as in the series
            // preview.
            if (other.id == character.id) continue
            if (other.id in ownLinkedIds) continue
            // Only the first link from another character to this one counts, even if that
            // character holds several.
            val inverse = other.linkedCharacters.find { it.characterId == character.id }
            if (inverse != null) add(other to inverseRelationship(inverse.relationship))
        }
    }

    val bgColor = noteTagToColor(character.colorTag)
    // When the tag maps to Color.Transparent, the theme's default card colours are used rather
    // than a see-through container.
    val cardColors = if (bgColor != Color.Transparent)
        CardDefaults.cardColors(containerColor = bgColor)
    else
        CardDefaults.cardColors()

    Card(
        onClick = onEdit,
        modifier = modifier.fillMaxWidth(),
        colors = cardColors,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = character.name,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // Shown only when seriesId is set; the chip carries fixed label text and does not
                // name the series.
                if (character.seriesId != null) {
                    AssistChip(
                        onClick = {},
                        label = { Text("series") },
                        leadingIcon = { Icon(Icons.Outlined.MenuBook, null, Modifier.size(14.dp)) },
                    )
                }
            }

            // A summary that is empty or whitespace-only produces no line at all, and a long
            // summary is cut at two lines.
            if (character.summary.isNotBlank()) {
                Text(
                    text = character.summary,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                )
            }

            if (character.bulletPoints.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // At most three bullet points are listed, one line each; with five points,
                    // three are shown.
                    character.bulletPoints.take(3).forEach { point ->
                        Text(
                            text = "• $point",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                        )
                    }
                    // The remaining count feeds the format string, so five points give a value of
                    // 2.
                    if (character.bulletPoints.size > 3) {
                        Text(
                            text = stringResource("character_list_more_fmt", character.bulletPoints.size - 3),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }

            if (effectiveLinks.isNotEmpty()) {
                // Each entry shows the text before the first space of the linked name, so "Atticus
                // Finch" with "Family" becomes "Atticus (Family)", and a blank relationship shows
                // the name alone; entries are joined with " · " on one line.
                Text(
                    text = effectiveLinks.joinToString(" · ") { (linked, rel) ->
                        val firstName = linked.name.split(" ").first()
                        if (rel.isNotBlank()) "$firstName ($rel)" else firstName
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 1,
                )
            }
        }
    }
}

@Preview
@Composable
private fun CharacterListItemPreview() {
    // Atticus links to Scout directly, so the outgoing path is shown.
    val atticus = BookCharacter(
        id = 1, stringId = "x", bookId = 1, seriesId = null, name = "Atticus Finch",
        summary = "The protagonist's father, a lawyer who defends Tom Robinson.",
        bulletPoints = listOf("Defends Tom Robinson", "Scout's father", "Moral backbone"),
        linkedCharacters = listOf(LinkedCharacter(characterId = 2, relationship = "Family")),
        createdAt = 0L, updatedAt = 0L,
    )
    // Scout resolves from allCharacters, so the link line reads "Scout (Family)". Atticus has
    // exactly three bullet points, so no "more" line appears.
    CharacterListItem(
        character = atticus,
        allCharacters = listOf(
            BookCharacter(id = 2, stringId = "y", bookId = 1, seriesId = null, name = "Scout Finch",
                summary = "", createdAt = 0L, updatedAt = 0L),
        ),
        onEdit = {},
    )
}

@Preview
@Composable
private fun CharacterListItemSeriesPreview() {
    // Scout belongs to a series and has no links of her own; Atticus links to her,
    // so the incoming path shows him with the inverse relationship.
    val atticus = BookCharacter(
        id = 1, stringId = "x", bookId = 1, seriesId = null, name = "Atticus Finch",
        summary = "Lawyer and father.", colorTag = "blue",
        linkedCharacters = listOf(LinkedCharacter(characterId = 2, relationship = "Child")),
        createdAt = 0L, updatedAt = 0L,
    )
    val scout = BookCharacter(
        id = 2, stringId = "y", bookId = 1, seriesId = 5, name = "Scout Finch",
        summary = "Atticus's daughter and the narrator of the story.",
        bulletPoints = listOf("Narrates the story", "Curious and empathetic"),
        createdAt = 0L, updatedAt = 0L,
    )
    // Scout's seriesId shows the series chip, and she is skipped as herself in the incoming pass.
    // Atticus appears through the incoming path with the inverse of "Child".
    CharacterListItem(character = scout, allCharacters = listOf(atticus, scout), onEdit = {})
}
