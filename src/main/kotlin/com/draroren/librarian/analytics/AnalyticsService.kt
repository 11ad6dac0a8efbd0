package com.draroren.librarian.analytics

/**
 * Analytics service whose calls record nothing.
 */
class AnalyticsService {
    /**
     * Both methods ignore their arguments and return Unit.
     */
    fun logScreenView(screenName: String) = Unit
    fun logEvent(name: String, params: Map<String, String> = emptyMap()) = Unit
}
