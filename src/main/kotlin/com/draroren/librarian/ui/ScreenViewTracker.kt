package com.draroren.librarian.ui

import androidx.navigation.NavBackStackEntry

import com.draroren.librarian.analytics.AnalyticsService

import kotlinx.coroutines.flow.FlowCollector

/**
 * Plain [FlowCollector] that forwards [NavBackStackEntry] updates to
 * [AnalyticsService.logScreenView], using the route without its query
 * and path arguments as the screen name.
 */
internal class ScreenViewTracker(
    private val analyticsService: AnalyticsService,
) : FlowCollector<NavBackStackEntry> {
    override suspend fun emit(value: NavBackStackEntry) {
        val route = value.destination.route ?: return
        // The query is cut before the path, so "book/{id}?tab=x" becomes "book" and all variants
        // log under one screen name.
        val screenName = route.substringBefore("?").substringBefore("/")
        analyticsService.logScreenView(screenName)
    }
}
