/*
 * Groups the listening metrics that one backend reports together.
 */
package com.draroren.librarian.domain.backend

data class BackendListeningStats(
    val entries: List<BackendListeningStat>,
)
