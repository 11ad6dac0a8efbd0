/*
 * Builds the fixed catalog of badge definitions: 78 entries, six for each of 13 categories, each
 * made by one private helper that turns a key, display name, description, tier and category into a
 * BadgeDefinition. The helper derives a number from the tier alone and fills the last two
 * constructor slots with false, so the five listed arguments are the only inputs that differ
 * between badges. The list is built once, when the object is first used, and other code reads it
 * through the items property.
 */
package com.draroren.librarian.badges

/**
 * A single shared instance with no mutable state, so every caller that reads items sees the same
 * definitions in the same order.
 */
object CanonicalDefinitions {
    /**
     * Entries are grouped by category in the order of the numbered section comments. Within each
     * group they run Bronze, Silver, Gold, Platinum, Diamond, and then a sixth entry whose key
     * ends in mythic but which is also passed BadgeTier.Diamond, so every category holds two
     * Diamond entries. Nothing here checks that keys are distinct, so a repeated key would produce
     * two definitions built from the same key string. The list is read-only (listOf), so changing
     * the catalog means editing these calls; the key, name and description strings are stored as
     * written.
     */
    val items: List<BadgeDefinition> = listOf(
        // 1. listening
        def("listening_starter_bronze", "Listening Starter", "Listen to your first audiobook.", BadgeTier.Bronze, BadgeCategory.Listening),
        def("listening_weekend_listener_silver", "Weekend Listener", "Listen on both days of a weekend.", BadgeTier.Silver, BadgeCategory.Listening),
        def("listening_daily_listener_gold", "Daily Listener", "Listen every day for a full week.", BadgeTier.Gold, BadgeCategory.Listening),
        def("listening_100_hours_platinum", "100 Hours", "Reach 100 total hours of listening.", BadgeTier.Platinum, BadgeCategory.Listening),
        def("listening_250_hours_diamond", "250 Hours", "Reach 250 total hours of listening.", BadgeTier.Diamond, BadgeCategory.Listening),
        def("listening_500_hours_mythic", "500 Hours", "Reach 500 total hours of listening.", BadgeTier.Diamond, BadgeCategory.Listening),

        // 2. milestone
        def("milestone_first_book_bronze", "First Book", "Finish your first audiobook.", BadgeTier.Bronze, BadgeCategory.Milestone),
        def("milestone_five_books_silver", "Five Books", "Finish 5 audiobooks.", BadgeTier.Silver, BadgeCategory.Milestone),
        def("milestone_ten_books_gold", "Ten Books", "Finish 10 audiobooks.", BadgeTier.Gold, BadgeCategory.Milestone),
        def("milestone_twentyfive_books_platinum", "Twenty-Five Books", "Finish 25 audiobooks.", BadgeTier.Platinum, BadgeCategory.Milestone),
        def("milestone_fifty_books_diamond", "Fifty Books", "Finish 50 audiobooks.", BadgeTier.Diamond, BadgeCategory.Milestone),
        def("milestone_one_hundred_books_mythic", "One Hundred Books", "Finish 100 audiobooks.", BadgeTier.Diamond, BadgeCategory.Milestone),

        // 3. streak
        def("streak_3_day_bronze", "3-Day Streak", "Listen 3 days in a row.", BadgeTier.Bronze, BadgeCategory.Streak),
        def("streak_7_day_silver", "7-Day Streak", "Listen 7 days in a row.", BadgeTier.Silver, BadgeCategory.Streak),
        def("streak_14_day_gold", "14-Day Streak", "Listen 14 days in a row.", BadgeTier.Gold, BadgeCategory.Streak),
        def("streak_30_day_platinum", "30-Day Streak", "Listen 30 days in a row.", BadgeTier.Platinum, BadgeCategory.Streak),
        def("streak_60_day_diamond", "60-Day Streak", "Listen 60 days in a row.", BadgeTier.Diamond, BadgeCategory.Streak),
        def("streak_100_day_mythic", "100-Day Streak", "Listen 100 days in a row.", BadgeTier.Diamond, BadgeCategory.Streak),

        // 4. variety
        def("variety_3_genres_bronze", "3 Genres Explorer", "Listen to books from 3 different genres.", BadgeTier.Bronze, BadgeCategory.Variety),
        def("variety_5_genres_silver", "5 Genres Explorer", "Listen to books from 5 different genres.", BadgeTier.Silver, BadgeCategory.Variety),
        def("variety_8_genres_gold", "8 Genres Explorer", "Listen to books from 8 different genres.", BadgeTier.Gold, BadgeCategory.Variety),
        def("variety_12_genres_platinum", "12 Genres Explorer", "Listen to books from 12 different genres.", BadgeTier.Platinum, BadgeCategory.Variety),
        def("variety_multilingual_diamond", "Multilingual Listener", "Listen to audiobooks in more than one language.", BadgeTier.Diamond, BadgeCategory.Variety),
        def("variety_new_author_mythic", "New Author Adventurer", "Listen to a book from an author you haven't heard before, 10 times.", BadgeTier.Diamond, BadgeCategory.Variety),

        // 5. completion
        def("completion_first_finish_bronze", "First Finish", "Finish an audiobook from start to end.", BadgeTier.Bronze, BadgeCategory.Completion),
        def("completion_week_finish_silver", "Finish in a Week", "Finish an audiobook within 7 days of starting it.", BadgeTier.Silver, BadgeCategory.Completion),
        def("completion_binge_weekend_gold", "Weekend Binge", "Finish an audiobook over a single weekend.", BadgeTier.Gold, BadgeCategory.Completion),
        def("completion_no_abandons_platinum", "Finish What You Start", "Finish 10 audiobooks in a row without abandoning one.", BadgeTier.Platinum, BadgeCategory.Completion),
        def("completion_5_in_row_diamond", "Five in a Row", "Finish 5 audiobooks back to back.", BadgeTier.Diamond, BadgeCategory.Completion),
        def("completion_12_in_month_mythic", "Dozen in a Month", "Finish 12 audiobooks in a single month.", BadgeTier.Diamond, BadgeCategory.Completion),

        // 6. speed
        def("speed_fast_start_bronze", "Fast Start", "Start listening within a day of adding a book to your library.", BadgeTier.Bronze, BadgeCategory.Speed),
        def("speed_1_25x_silver", "1.25x Speedster", "Listen at 1.25x playback speed or faster.", BadgeTier.Silver, BadgeCategory.Speed),
        def("speed_1_5x_gold", "1.5x Speedster", "Listen at 1.5x playback speed or faster.", BadgeTier.Gold, BadgeCategory.Speed),
        def("speed_1_75x_platinum", "1.75x Speedster", "Listen at 1.75x playback speed or faster.", BadgeTier.Platinum, BadgeCategory.Speed),
        def("speed_2x_diamond", "2x Speed Elite", "Listen at 2x playback speed or faster.", BadgeTier.Diamond, BadgeCategory.Speed),
        def("speed_variable_master_mythic", "Variable Speed Master", "Finish a book while changing playback speed at least 10 times.", BadgeTier.Diamond, BadgeCategory.Speed),

        // 7. exploration
        def("exploration_new_series_bronze", "New Series Sampler", "Start a book from a series you haven't listened to before.", BadgeTier.Bronze, BadgeCategory.Exploration),
        def("exploration_first_series_finish_silver", "First Series Finish", "Finish every book in a series.", BadgeTier.Silver, BadgeCategory.Exploration),
        def("exploration_three_series_gold", "Three Series Explorer", "Finish 3 complete series.", BadgeTier.Gold, BadgeCategory.Exploration),
        def("exploration_five_series_platinum", "Five Series Explorer", "Finish 5 complete series.", BadgeTier.Platinum, BadgeCategory.Exploration),
        def("exploration_classics_diamond", "Classics Explorer", "Finish 5 audiobooks published before 1950.", BadgeTier.Diamond, BadgeCategory.Exploration),
        def("exploration_indie_gems_mythic", "Indie Gems", "Finish 5 audiobooks from independent or self-published authors.", BadgeTier.Diamond, BadgeCategory.Exploration),

        // 8. dedication
        def("dedication_morning_routine_bronze", "Morning Routine", "Listen before 9am on 5 different days.", BadgeTier.Bronze, BadgeCategory.Dedication),
        def("dedication_evening_routine_silver", "Evening Routine", "Listen after 9pm on 5 different days.", BadgeTier.Silver, BadgeCategory.Dedication),
        def("dedication_commute_gold", "Commute Companion", "Log 20 short listening sessions typical of a daily commute.", BadgeTier.Gold, BadgeCategory.Dedication),
        def("dedication_weekly_goal_platinum", "Weekly Goal Keeper", "Meet your weekly listening goal 4 weeks in a row.", BadgeTier.Platinum, BadgeCategory.Dedication),
        def("dedication_monthly_goal_diamond", "Monthly Goal Crusher", "Meet your monthly listening goal 3 months in a row.", BadgeTier.Diamond, BadgeCategory.Dedication),
        def("dedication_yearly_goal_mythic", "Yearly Goal Achiever", "Meet your yearly listening goal.", BadgeTier.Diamond, BadgeCategory.Dedication),

        // 9. discovery
        def("discovery_first_wishlist_bronze", "First Wishlist", "Add your first book to your wishlist.", BadgeTier.Bronze, BadgeCategory.Discovery),
        def("discovery_five_wishlist_silver", "Five on Wishlist", "Add 5 books to your wishlist.", BadgeTier.Silver, BadgeCategory.Discovery),
        def("discovery_curator_gold", "Curator", "Organize your library into 5 or more custom collections.", BadgeTier.Gold, BadgeCategory.Discovery),
        def("discovery_sampler_platinum", "Sampler", "Sample the first chapter of 15 different audiobooks.", BadgeTier.Platinum, BadgeCategory.Discovery),
        def("discovery_recommendation_diamond", "Recommendation Pro", "Finish 10 books that were recommended to you.", BadgeTier.Diamond, BadgeCategory.Discovery),
        def("discovery_trailblazer_mythic", "Trailblazer", "Be among the first listeners to finish a newly added audiobook.", BadgeTier.Diamond, BadgeCategory.Discovery),

        // 10. seasonal
        def("seasonal_new_year_bronze", "New Year Kickoff", "Finish a book in the first week of January.", BadgeTier.Bronze, BadgeCategory.Seasonal),
        def("seasonal_spring_refresh_silver", "Spring Refresh", "Finish a book during the spring months.", BadgeTier.Silver, BadgeCategory.Seasonal),
        def("seasonal_summer_reading_gold", "Summer Reading", "Finish 3 books during the summer months.", BadgeTier.Gold, BadgeCategory.Seasonal),
        def("seasonal_autumn_stacks_platinum", "Autumn Stacks", "Finish 3 books during the autumn months.", BadgeTier.Platinum, BadgeCategory.Seasonal),
        def("seasonal_winter_warmers_diamond", "Winter Warmers", "Finish 3 books during the winter months.", BadgeTier.Diamond, BadgeCategory.Seasonal),
        def("seasonal_anniversary_mythic", "Listening Anniversary", "Reach one full year since your first listening session.", BadgeTier.Diamond, BadgeCategory.Seasonal),

        // 11. collection
        def("collection_first_library_bronze", "First Library", "Add your first audiobook to your library.", BadgeTier.Bronze, BadgeCategory.Collection),
        def("collection_25_library_silver", "25 in Library", "Add 25 audiobooks to your library.", BadgeTier.Silver, BadgeCategory.Collection),
        def("collection_50_library_gold", "50 in Library", "Add 50 audiobooks to your library.", BadgeTier.Gold, BadgeCategory.Collection),
        def("collection_100_library_platinum", "100 in Library", "Add 100 audiobooks to your library.", BadgeTier.Platinum, BadgeCategory.Collection),
        def("collection_series_complete_diamond", "Series Complete", "Own every book in a series.", BadgeTier.Diamond, BadgeCategory.Collection),
        def("collection_curated_sets_mythic", "Curated Sets", "Build 10 custom collections in your library.", BadgeTier.Diamond, BadgeCategory.Collection),

        // 12. habit_building
        def("habit_first_week_bronze", "Habit Starter", "Listen at least once every day for your first week.", BadgeTier.Bronze, BadgeCategory.HabitBuilding),
        def("habit_two_weeks_silver", "Two Weeks Habit", "Listen at least once every day for two weeks.", BadgeTier.Silver, BadgeCategory.HabitBuilding),
        def("habit_month_streak_gold", "Month Habit", "Listen at least once every day for a month.", BadgeTier.Gold, BadgeCategory.HabitBuilding),
        def("habit_three_months_platinum", "Three Months Habit", "Listen at least once every day for three months.", BadgeTier.Platinum, BadgeCategory.HabitBuilding),
        def("habit_six_months_diamond", "Six Months Habit", "Listen at least once every day for six months.", BadgeTier.Diamond, BadgeCategory.HabitBuilding),
        def("habit_year_habit_mythic", "Year Habit", "Listen at least once every day for a full year.", BadgeTier.Diamond, BadgeCategory.HabitBuilding),

        // 13. community
        def("community_first_friend_bronze", "First Friend", "Connect with your first friend.", BadgeTier.Bronze, BadgeCategory.Community),
        def("community_three_friends_silver", "Three Friends", "Connect with 3 friends.", BadgeTier.Silver, BadgeCategory.Community),
        def("community_five_friends_gold", "Five Friends", "Connect with 5 friends.", BadgeTier.Gold, BadgeCategory.Community),
        def("community_book_club_platinum", "Book Club", "Join or create a book club.", BadgeTier.Platinum, BadgeCategory.Community),
        def("community_event_participant_diamond", "Event Participant", "Take part in a community listening event.", BadgeTier.Diamond, BadgeCategory.Community),
        def("community_host_mythic", "Community Host", "Host a community listening event.", BadgeTier.Diamond, BadgeCategory.Community)
    )

    /**
     * Called only from the items initializer. It reads no property of the object, so calling it
     * from a property declared above it works regardless of declaration order. Worked example:
     * def("streak_7_day_silver", "7-Day Streak", "Listen 7 days in a row.", BadgeTier.Silver,
     * BadgeCategory.Streak) returns BadgeDefinition(BadgeId("streak_7_day_silver"), "7-Day
     * Streak", "Listen 7 days in a row.", Silver, Streak, 15, false, false). The key is wrapped in
     * BadgeId unchanged, so its text decides the identifier.
     */
    private fun def(key: String, name: String, description: String, tier: BadgeTier, category: BadgeCategory): BadgeDefinition {
        // The number depends on the tier only, never on the key, category or description, so all
        // badges of one tier share it. For example, 3-Day Streak and First Friend both get 10. The
        // when has no else branch, so if a value is added to BadgeTier this stops compiling until
        // that value is given a number here.
        val hours = when (tier) {
            // Values rise with tier but not by a fixed step: 10, 15, 20, 30, 40. That is +5, +5,
            // then +10, +10.
            BadgeTier.Bronze -> 10
            BadgeTier.Silver -> 15
            BadgeTier.Gold -> 20
            BadgeTier.Platinum -> 30
            // This is the highest value. The sixth entry of each category lands here as well
            // because it is passed Diamond. For example, community_host_mythic gets 40, the same
            // as community_event_participant_diamond.
            BadgeTier.Diamond -> 40
        }
        // Arguments are positional, so their order must match BadgeDefinition's constructor: id,
        // name, description, tier, category, then hours sixth and two booleans last. The two
        // booleans are always false for every badge built here, because def has no parameter that
        // could set them. A badge needing either one true would have to be built outside this
        // helper or given a new parameter.
        return BadgeDefinition(
            BadgeId(key),
            name,
            description,
            tier,
            category,
            hours,
            false,
            false
        )
    }
}
