/*
 * Base for view models that own one coroutine scope, which onCleared cancels.
 */
package com.draroren.librarian.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Base ViewModel that provides viewModelScope for coroutine management
 */
abstract class ViewModel {
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings.
     */
    protected open val viewModelScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    open fun onCleared() {
        viewModelScope.cancel()
    }
}
