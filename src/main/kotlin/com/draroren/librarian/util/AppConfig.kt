package com.draroren.librarian.util

import com.draroren.librarian.domain.backend.BackendCapability
import com.draroren.librarian.domain.backend.BackendManager

/**
 * App configuration.
 *
 * Initialized at app startup via [init]. The [store] property indicates
 * the app's distribution channel (Google Play, Amazon, etc.).
 */
object AppConfig {
    /**
     * Distribution store/channel for this app build.
     */
    enum class Store {
        GOOGLE_PLAY,
        AMAZON
    }

    /**
     * Current distribution store. Defaults to GOOGLE_PLAY.
     * Initialized via [init] at app startup.
     */
    var store: Store = Store.GOOGLE_PLAY
        /**
         * Only init can change the store, so it stays GOOGLE_PLAY until init runs.
         */
        private set

    /**
     * The active [BackendManager] for the currently selected backend, or null if none is set.
     */
    var backendManager: BackendManager? = null

    /**
     * Whether browse-only libraries UI should be enabled.
     * Only enabled if the BROWSE capability was negotiated.
     */
    val enableBrowse: Boolean get() = backendManager?.hasCapability(BackendCapability.BROWSE) ?: false

    /**
     * Initialize the app configuration.
     * Should be called early in app startup.
     *
     * @param store The distribution store. Defaults to GOOGLE_PLAY.
     */
    fun init(
        store: Store = Store.GOOGLE_PLAY
    ) {
        // A later call to init simply overwrites the earlier store.
        this.store = store
    }
}
