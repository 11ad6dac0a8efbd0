package com.draroren.librarian.di

import com.draroren.librarian.badges.BadgeEvaluator
import com.draroren.librarian.badges.BadgeRepository
import com.draroren.librarian.badges.CompletionPatternEvaluator
import com.draroren.librarian.badges.InMemoryBadgeRepository
import com.draroren.librarian.badges.NotifyingBadgeV2Service

import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Koin module for the v2 badge engine.
 *
 * v2 bindings live under the `"badgeV2"` named qualifier so they don't
 * collide with the v1 badge bindings.
 */
val badgeV2Module =
    module {
        // One instance is shared by every badgeV2 repository lookup.
        single<BadgeRepository>(named("badgeV2")) {
            InMemoryBadgeRepository()
        }

        single<BadgeEvaluator>(named("badgeV2")) {
            CompletionPatternEvaluator()
        }

        // Both arguments share the badgeV2 qualifier, so each resolves from its parameter type,
        // keeping the v1 badge bindings out.
        single {
            NotifyingBadgeV2Service(
                repo = get(named("badgeV2")),
                evaluator = get(named("badgeV2")),
            )
        }
    }
