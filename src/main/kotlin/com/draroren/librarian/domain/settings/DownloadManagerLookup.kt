package com.draroren.librarian.domain.settings

import com.draroren.librarian.domain.download.DownloadManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Lazily retrieves [DownloadManager] from the component's scope, or from the
 * root scope when the component has no scope of its own.
 */
class DownloadManagerLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> DownloadManager {
    /**
     * A fresh lookup runs on every call, and qualifier and parameters are passed through
     * unchanged.
     */
    override fun invoke(): DownloadManager =
        if (component is KoinScopeComponent) {
            component.scope.get(DownloadManager::class, qualifier, parameters)
        } else {
            component.getKoin().get(DownloadManager::class, qualifier, parameters)
        }
}
