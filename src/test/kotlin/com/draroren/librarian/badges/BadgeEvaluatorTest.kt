/*
 * Feeds listening sessions and book finishes into the badge service from badgeV2Module, then reads
 * the earned badges from the repository registered under the name badgeV2. Three tests call
 * NotifyingBadgeV2Service directly, with SessionSummary values timed against a fixed Saturday
 * noon. The last test goes through EventSyncManager's queue calls instead, to show that events
 * recorded the way the player records them reach the same service. Each test starts its own Koin
 * container and stops it in finally, so a failed assertion still leaves the next test free to
 * start one.
 */
package com.draroren.librarian.badges

import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.repository.EventRepositoryImpl
import com.draroren.librarian.db.LibrarianDatabase
import com.draroren.librarian.di.badgeV2Module
import com.draroren.librarian.domain.events.EventJsonManager
import com.draroren.librarian.domain.metadata.DesktopFileOperations
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.settings.DesktopSettingsManagerImpl
import com.draroren.librarian.domain.sync.EventSyncManager
import com.draroren.librarian.util.DeviceIdProviderImpl
import com.draroren.librarian.util.NetworkStatusManagerImpl
import com.draroren.librarian.util.withTempHome
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.lang.reflect.Proxy
import kotlinx.serialization.json.Json
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Times are epoch milliseconds: an hour is 3_600_000 and a day is 86_400_000.
 */
class BadgeEvaluatorTest {
    // Saturday 2024-06-01 12:00 UTC
    private val saturdayNoon = 1_717_243_200_000L

    @Test
    fun aWeekendSessionAndAFinishedBookEarnBadgesOnce() = runBlocking {
        val koin = startKoin { modules(badgeV2Module) }.koin
        try {
            // The service and the repository come from the same container, so awards the service
            // makes show up in the repository's state.
            val service = koin.get<NotifyingBadgeV2Service>()
            val repo = koin.get<BadgeRepository>(named("badgeV2"))
            val notified = mutableListOf<BadgeId>()
            // The bridge is set before any event, so every award in this test passes through it in
            // order.
            service.setNotificationBridge(object : BadgeNotificationBridge {
                override suspend fun onBadgeEarned(earnedBadge: EarnedBadge) {
                    notified += earnedBadge.id
                }
            })
            // This session covers the hour before Saturday noon for book 1 and ends with 1.5f. The
            // assertions expect that value to earn the 1.5x speed badge but not the 1.75x one.
            val session = SessionSummary(1, saturdayNoon - 3_600_000L, saturdayNoon, 3_600_000L, 1.5f)

            // The same session is sent again after the finish. Repeating an event already counted
            // must not award anything a second time.
            service.onSessionEnded(session)
            service.onBookFinished(saturdayNoon)
            service.onSessionEnded(session)

            // first() reads the repository's current state once all three calls have returned.
            val earned = repo.state.first().earned.map { it.id.value }
            for (id in listOf(
                "listening_starter_bronze", "listening_weekend_listener_silver",
                "speed_fast_start_bronze", "speed_1_5x_gold", "milestone_first_book_bronze",
            )) {
                assertTrue(id in earned, "$id not earned: $earned")
            }
            assertTrue("speed_1_75x_platinum" !in earned)
            // If a badge appeared twice, the list would be longer than its set of distinct ids.
            assertEquals(earned.size, earned.toSet().size, "a badge was awarded twice")
            // The bridge must have been told of exactly the earned badges, in the same order, so
            // each award is notified once.
            assertEquals(earned, notified.map { it.value })
        } finally {
            stopKoin()
        }
    }

    @Test
    fun aBookReadOverTenDaysDoesNotEarnTheWeekFinishBadge() = runBlocking {
        val koin = startKoin { modules(badgeV2Module) }.koin
        try {
            val service = koin.get<NotifyingBadgeV2Service>()
            val day = 86_400_000L
            // start is 10 days before the finish. The first session runs from an hour before start
            // until start, so the book spans just over ten days from its first listening to its
            // finish.
            val start = saturdayNoon - 10 * day
            // First session ten days before the finish, the last one the day before it.
            service.onSessionEnded(SessionSummary(1, start - 3_600_000L, start, 3_600_000L))
            // The last session ends one day before the finish, so the finish itself happens with
            // no session on that day.
            service.onSessionEnded(SessionSummary(1, saturdayNoon - day - 3_600_000L, saturdayNoon - day, 3_600_000L))
            service.onBookFinished(saturdayNoon)

            val earned = koin.get<BadgeRepository>(named("badgeV2")).state.first().earned.map { it.id.value }
            assertTrue("completion_week_finish_silver" !in earned, "earned: $earned")
        } finally {
            stopKoin()
        }
    }

    @Test
    fun tenBooksEachReadOverSeveralSessionsAndFinishedEarnTheNoAbandonsBadge() = runBlocking {
        val koin = startKoin { modules(badgeV2Module) }.koin
        try {
            val service = koin.get<NotifyingBadgeV2Service>()
            val day = 86_400_000L
            for (book in 1..10) {
                // For book n the finish is 3n days after noon, and its sessions end 2 days and 1
                // day before that. Example: book 1 has sessions ending at +1 and +2 days and
                // finishes at +3 days. Book 2's first session then ends at +4 days, so no two
                // books overlap.
                val finish = saturdayNoon + book * 3 * day
                service.onSessionEnded(SessionSummary(book, finish - 2 * day - 3_600_000L, finish - 2 * day, 3_600_000L))
                service.onSessionEnded(SessionSummary(book, finish - day - 3_600_000L, finish - day, 3_600_000L))
                service.onBookFinished(finish)
            }

            val earned = koin.get<BadgeRepository>(named("badgeV2")).state.first().earned.map { it.id.value }
            assertTrue("completion_no_abandons_platinum" in earned, "earned: $earned")
        } finally {
            stopKoin()
        }
    }

    @Test
    fun sessionsAndFinishesTheAppRecordsFeedTheEvaluator() = withTempHome { runBlocking {
        val koin = startKoin { modules(badgeV2Module) }.koin
        try {
            // A fresh in-memory SQLite database with the schema created, so the event store starts
            // empty for this test.
            val events = EventRepositoryImpl(LibrarianDatabase(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { LibrarianDatabase.Schema.create(it) }))
            val settings = DesktopSettingsManagerImpl()
            // Any call on this BookRepository throws an error naming the method. The test fails if
            // the queue path touches book data.
            val books = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BookRepository::class.java)) { _, m, _ -> error("unused ${m.name}") } as BookRepository
            // The badge service is taken from the container, so events queued here reach the
            // service whose repository is read below.
            val sync = EventSyncManager(
                eventRepository = events,
                eventJsonManager = EventJsonManager(events, Json, DesktopFileOperations(settings), books),
                bookApi = BookApi(HttpClient(CIO)),
                deviceIdProvider = DeviceIdProviderImpl(),
                settingsManager = settings,
                networkStatusManager = NetworkStatusManagerImpl(),
                bookRepository = books,
                badgeV2Service = koin.get(),
            )

            // A finished session and a finished book, queued as the player queues them.
            sync.queueSessionEnd(bookId = 1, positionMs = 600_000, sessionDurationMs = 600_000, adjustedDurationMs = 600_000, playbackSpeed = 1f, pauseCount = 0)
            // Book 1 is finished at the same 600 000 ms position where the session ended.
            sync.queueBookFinish(bookId = 1, positionMs = 600_000)

            val earned = koin.get<BadgeRepository>(named("badgeV2")).state.first().earned.map { it.id.value }
            assertTrue("listening_starter_bronze" in earned && "milestone_first_book_bronze" in earned, "earned: $earned")
        } finally {
            stopKoin()
        }
    } }
}
