package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.domain.player2.InstalledTheme
import com.draroren.librarian.domain.settings.SkinVote
import com.draroren.librarian.domain.settings.ThemeVote
import kotlin.math.max
import kotlin.random.Random

/**
 * ChaosSelector - Picks skins/themes at random, weighted by votes
 * Formula: max(1, 10 + vote weight for this element)
 * This ensures every skin/theme has a weight of at least 1
 */
object ChaosSelector {

    /**
     * Select a random skin ID using weighted probability based on votes
     * @param availableSkinIds Candidate skin IDs
     * @param votes List of votes
     * @return Selected skin ID
     */
    fun selectRandomSkinId(
        availableSkinIds: List<String>,
        votes: List<SkinVote>
    ): String {
        if (availableSkinIds.isEmpty()) {
            throw IllegalArgumentException("No skin IDs available")
        }

        // A single candidate is returned without drawing a random number.
        if (availableSkinIds.size == 1) {
            return availableSkinIds.first()
        }

        // If an ID has several votes, the last one in the list wins.
        val voteMap = votes.associate { it.skinId to it.weight }

        val weightedSkinIds = availableSkinIds.map { skinId ->
            val voteWeight = voteMap[skinId] ?: 0
            // Every candidate keeps a weight of at least 1, so downvotes never exclude it: a vote
            // of -15 gives 1, 0 gives 10, and 5 gives 15.
            val totalWeight = max(1, 10 + voteWeight)
            skinId to totalWeight
        }

        return weightedRandomSelection(weightedSkinIds)
    }

    /**
     * Select a random skin using weighted probability based on votes
     * @param availableSkins Candidate skins
     * @param votes List of votes
     * @return Selected skin
     */
    fun selectRandomSkin(
        availableSkins: List<InstalledSkin>,
        votes: List<SkinVote>
    ): InstalledSkin {
        if (availableSkins.isEmpty()) {
            throw IllegalArgumentException("No skins available")
        }

        if (availableSkins.size == 1) {
            return availableSkins.first()
        }

        val voteMap = votes.associate { it.skinId to it.weight }

        val weightedSkins = availableSkins.map { skin ->
            val voteWeight = voteMap[skin.id] ?: 0
            val totalWeight = max(1, 10 + voteWeight)
            skin to totalWeight
        }

        return weightedRandomSelection(weightedSkins)
    }

    /**
     * Select a random theme using weighted probability based on votes
     * @param availableThemes Candidate themes
     * @param votes List of votes
     * @return Selected theme
     */
    fun selectRandomTheme(
        availableThemes: List<InstalledTheme>,
        votes: List<ThemeVote>
    ): InstalledTheme {
        if (availableThemes.isEmpty()) {
            throw IllegalArgumentException("No themes available")
        }

        if (availableThemes.size == 1) {
            return availableThemes.first()
        }

        val voteMap = votes.associate { it.themeId to it.weight }

        val weightedThemes = availableThemes.map { theme ->
            val voteWeight = voteMap[theme.id] ?: 0
            val totalWeight = max(1, 10 + voteWeight)
            theme to totalWeight
        }

        return weightedRandomSelection(weightedThemes)
    }

    /**
     * Perform weighted random selection given weighted items
     */
    private fun <T> weightedRandomSelection(weightedItems: List<Pair<T, Int>>): T {
        // Every weight is at least 1 and there are at least two items, so the total is positive,
        // as nextInt requires.
        val totalWeight = weightedItems.fold(0) { acc, pair -> acc + pair.second }

        // generate random value in [0, totalWeight)
        var randomValue = Random.nextInt(totalWeight)

        // Subtracting weights walks the cumulative ranges. With weights 10 and 5, a roll of 12
        // leaves 2 after the first item and -3 after the second, so the second item is picked.
        for ((item, weight) in weightedItems) {
            randomValue -= weight
            if (randomValue < 0) {
                return item
            }
        }

        // Fallback - return first item
        return weightedItems.first().first
    }
}
