/*
 * Draws a tappable genre tile with a large emoji above the genre name, both centered in a card of
 * fixed proportions. The emoji comes from the genre's own emoji field when it is non-null. When
 * that field is null, the emoji comes from a private lookup keyed on the lowercased name, which
 * returns a books emoji for any name it does not list. The card does not handle taps itself; it
 * only forwards each one to onClick.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draroren.librarian.data.remote.dto.GenreDto

/**
 * Genre selection card
 */
@Composable
fun GenreCard(
    genre: GenreDto,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first, so its constraints apply before fillMaxWidth, aspectRatio
    // and clickable. An aspect ratio of 0.9 makes the height equal to the width divided by 0.9, so
    // a 90 dp wide card is 100 dp tall. Because clickable is on the card's own modifier, the whole
    // card surface reacts to taps.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(0.9f) // Более вертикальные, но не такие высокие
            .clickable { onClick() },
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainer
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 4.dp
        )
    ) {
        // The Box fills the card and insets its content by 12 dp on every side, so on a 90 dp card
        // the column gets at most 66 dp of width.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
            contentAlignment = Alignment.Center
        ) {
            // The name is capped at two lines with an ellipsis, and with a 16 sp line height it
            // takes at most 32 sp of height however long the name is.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // Эмодзи
                Text(
                    text = genre.emoji ?: getGenreEmoji(genre.name),
                    fontSize = 40.sp,
                    modifier = Modifier.padding(bottom = 6.dp)
                )

                // Название жанра (вертикальный центр)
                Text(
                    text = genre.name,
                    textAlign = TextAlign.Center,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.fillMaxWidth(),
                    lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }
    }
}

/**
 * Get emoji for genre (fallback if not provided by API)
 */
private fun getGenreEmoji(genreName: String): String {
    // Matching is exact after lowercase(), so names with surrounding spaces or other spellings,
    // such as "Sci Fi", fall to the else branch. Several names share one emoji, and "other"
    // returns the same emoji as else.
    return when (genreName.lowercase()) {
        "fantasy" -> "🧙‍♂️"
        "science fiction", "sci-fi" -> "🚀"
        "mystery" -> "🔍"
        "thriller" -> "😱"
        "romance" -> "💕"
        "historical fiction" -> "🏰"
        "horror" -> "👻"
        "action" -> "💥"
        "war" -> "⚔️"
        "classic" -> "📜"
        "western" -> "🤠"
        "adventure" -> "🗺️"
        "drama" -> "🎭"
        "comedy" -> "😄"
        "crime" -> "🚔"
        "poetry" -> "📝"
        "general fiction" -> "📖"
        "non-fiction" -> "📚"
        "non fiction" -> "📖"
        "biography" -> "👤"
        "history" -> "🏛️"
        "science" -> "🔬"
        "philosophy" -> "🤔"
        "self-help" -> "💪"
        "religion" -> "⛪"
        "cooking" -> "👨‍🍳"
        "travel" -> "✈️"
        "health" -> "🏥"
        "business" -> "💼"
        "computer" -> "💻"
        "litrpg" -> "🎮"
        "young adult", "ya" -> "📖"
        "children" -> "🧸"
        "kids" -> "🎈"
        "other" -> "📚"
        else -> "📚"
    }
}
