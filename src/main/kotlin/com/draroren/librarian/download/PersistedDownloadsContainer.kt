package com.draroren.librarian.download

import kotlinx.serialization.Serializable

/** Root object that holds the persisted downloads list. */
@Serializable
internal data class PersistedDownloadsContainer(
  val downloads: List<PersistedDownload> = emptyList(),
)
