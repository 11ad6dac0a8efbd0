/*
 * Picks the installed skin to use for the current book, battery level and time of day. User rules
 * are checked first, and only when none of them matches an installed skin are the rules packaged
 * in each skin's manifest considered. Per-skin user overrides can switch identified packaged rules
 * on or off. In both stages candidates rank by rule priority, then higher installedAt, then lowest
 * skin id; the top skin wins, or null if nothing matches.
 */
package com.draroren.librarian.domain.player2

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.settings.PackagedSkinRuleOverride
import com.draroren.librarian.domain.settings.UserSkinRule
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

object SkinRuleMatcher {
    fun selectSkin(
        skins: List<InstalledSkin>,
        userRules: List<UserSkinRule>,
        packagedRuleOverrides: List<PackagedSkinRuleOverride> = emptyList(),
        book: Book?,
        batteryPercent: Int?,
        minuteOfDay: Int = currentMinuteOfDay(),
    ): InstalledSkin? {
        // Rules whose skinId names no installed skin are dropped by the mapNotNull below rather
        // than failing.
        val skinsById = skins.associateBy { it.id }
        val userMatch = userRules
            .asSequence()
            .filter { it.enabled }
            .filter { it.criteria.matches(book = book, batteryPercent = batteryPercent, minuteOfDay = minuteOfDay) }
            .mapNotNull { rule -> skinsById[rule.skinId]?.let { skin -> skin to rule } }
            .sortedWith(
                compareByDescending<Pair<InstalledSkin, UserSkinRule>> { it.second.priority }
                    .thenByDescending { it.first.installedAt }
                    .thenBy { it.first.id },
            )
            .firstOrNull()
            ?.first
        // Returning early means packaged rules never compete with user rules, even when their
        // priority is higher.
        if (userMatch != null) return userMatch
        // Keyed by the (skinId, ruleId) pair, so the same rule id in different skins gets separate
        // overrides; a duplicate pair keeps the last entry.
        val overridesByRule = packagedRuleOverrides.associateBy { it.skinId to it.ruleId }
        return skins
            .asSequence()
            .flatMap { skin ->
                skin.manifest.skinRules.asSequence()
                    .filter { rule ->
                        // A user override for an identified packaged rule takes precedence over its default state.
                        val ruleId = rule.id
                        // A rule without an id cannot be targeted by an override, so only its own
                        // flag counts.
                        if (ruleId == null) {
                            rule.enabled
                        } else {
                            // For example, a packaged rule shipped with enabled = false becomes a
                            // candidate when an override for that skin and rule id has enabled =
                            // true.
                            overridesByRule[skin.id to ruleId]?.enabled ?: rule.enabled
                        }
                    }
                    .filter { it.criteria.matches(book = book, batteryPercent = batteryPercent, minuteOfDay = minuteOfDay) }
                    .map { rule -> skin to rule }
            }
            .sortedWith(
                compareByDescending<Pair<InstalledSkin, SkinRule>> { it.second.priority }
                    .thenByDescending { it.first.installedAt }
                    .thenBy { it.first.id },
            )
            .firstOrNull()
            ?.first
    }

    @OptIn(ExperimentalTime::class)
    fun currentMinuteOfDay(): Int {
        val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).time
        // For example, 14:05 local time gives 845; the range is 0..1439.
        return now.hour * 60 + now.minute
    }

    /**
     * Every present criterion must hold, and absent ones are ignored, so empty criteria match
     * anything, even with no book. With a null book, any book-based criterion fails.
     */
    private fun SkinRuleCriteria.matches(book: Book?, batteryPercent: Int?, minuteOfDay: Int): Boolean {
        timeOfDay?.let { if (!it.matches(minuteOfDay)) return false }
        battery?.let { if (!it.matches(batteryPercent)) return false }
        title?.let { if (!it.matches(book?.title)) return false }
        series?.let { if (!it.matches(book?.series)) return false }
        author?.let { if (!it.matches(book?.author)) return false }
        narrator?.let { if (!it.matches(book?.narrator)) return false }
        source?.let { if (!it.matches(book?.source)) return false }
        // Passes if at least one entry matches; a null or empty list fails.
        genre?.let { if (book?.genres?.any { genre -> it.matches(genre) } != true) return false }
        userTag?.let { if (book?.userTags?.any { tag -> it.matches(tag) } != true) return false }
        // A null book yields null here, which never equals the required Boolean.
        downloaded?.let { if (book?.isDownloaded != it) return false }
        queued?.let { if (book?.isQueued != it) return false }
        wishlisted?.let { if (book?.isWishlisted != it) return false }
        finished?.let { if (book?.isFinished != it) return false }
        val rating = book?.rating
        // Both bounds are inclusive, and a missing rating fails whenever either bound is set.
        minRating?.let { if (rating == null || rating < it) return false }
        maxRating?.let { if (rating == null || rating > it) return false }
        return true
    }

    private fun TextMatchRule.matches(value: String?): Boolean {
        // A missing value fails every matcher, including notContains.
        val text = value ?: return false
        // Only the first non-null matcher in this order is applied; a rule with none set matches
        // nothing.
        exact?.let { return text.equals(it, ignoreCase = ignoreCase) }
        contains?.let { return text.contains(it, ignoreCase = ignoreCase) }
        notContains?.let { return !text.contains(it, ignoreCase = ignoreCase) }
        startsWith?.let { return text.startsWith(it, ignoreCase = ignoreCase) }
        endsWith?.let { return text.endsWith(it, ignoreCase = ignoreCase) }
        regex?.let { pattern ->
            // An invalid pattern counts as no match.
            return runCatching {
                // containsMatchIn matches anywhere in the text, so anchors are needed for a
                // whole-value match.
                Regex(pattern, if (ignoreCase) setOf(RegexOption.IGNORE_CASE) else emptySet()).containsMatchIn(text)
            }.getOrDefault(false)
        }
        return false
    }

    private fun TimeOfDayRule.matches(minuteOfDay: Int): Boolean {
        // A malformed start or end makes the window never match.
        val startMinute = parseMinuteOfDay(start) ?: return false
        val endMinute = parseMinuteOfDay(end) ?: return false
        // Both ends are inclusive. For example, 22:00 to 06:00 gives 1320 and 360, so 23:30 (1410)
        // and 05:00 (300) match but 12:00 (720) does not.
        return if (startMinute <= endMinute) {
            minuteOfDay in startMinute..endMinute
        } else {
            // The window wraps past midnight.
            minuteOfDay >= startMinute || minuteOfDay <= endMinute
        }
    }

    private fun BatteryRule.matches(batteryPercent: Int?): Boolean {
        // An unknown battery level fails even when no bounds are set.
        val percent = batteryPercent ?: return false
        minPercent?.let { if (percent < it) return false }
        maxPercent?.let { if (percent > it) return false }
        return true
    }

    private fun parseMinuteOfDay(value: String): Int? {
        val parts = value.split(':')
        // Exactly one colon is required; "7:5" parses as 7:05, while "24:00" is rejected by the
        // range check.
        if (parts.size != 2) return null
        val hour = parts[0].toIntOrNull() ?: return null
        val minute = parts[1].toIntOrNull() ?: return null
        if (hour !in 0..23 || minute !in 0..59) return null
        return hour * 60 + minute
    }
}
