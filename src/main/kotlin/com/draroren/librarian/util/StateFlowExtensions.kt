package com.draroren.librarian.util

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Atomically update a MutableStateFlow's value.
 *
 * This is a convenience wrapper around compareAndSet that handles the retry loop
 * for you, making it a safe, clean way to update a StateFlow.
 *
 * @param update A function that transforms the current state to the new state.
 */
inline fun <T> MutableStateFlow<T>.updateState(update: (T) -> T) {
    while (true) {
        val prevValue = value
        val nextValue = update(prevValue)
        // StateFlow compareAndSet compares by equals; on a concurrent change the loop reruns
        // update, so update must have no side effects.
        if (compareAndSet(prevValue, nextValue)) {
            return
        }
    }
}
