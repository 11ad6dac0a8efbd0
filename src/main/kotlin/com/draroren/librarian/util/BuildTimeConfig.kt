package com.draroren.librarian.util

/**
 * Server URL configured at build time.
 * Null means no URL was configured at build time.
 */
@Suppress("ktlint:standard:property-naming")
var BUILD_TIME_API_BASE_URL: String? = null
    /**
     * The private setter is file-private, so other files can only read this.
     */
    private set
