/*
 * Categories a BadgeDefinition is filed under; serialization writes constants by name, so renaming
 * one breaks previously stored data.
 */
package com.draroren.librarian.badges

import kotlinx.serialization.Serializable

@Serializable
enum class BadgeCategory {
    Mastery,
    Milestone,
    Challenge,
    Dedication,
    Streak,
    Variety,
    Completion,
    Discovery,
    Seasonal,
    SpecialEvents,
    Collection,
    Community,
    HabitBuilding,
    Listening,
    TimeBased,
    Exploration,
    Quality,
    Speed
}
