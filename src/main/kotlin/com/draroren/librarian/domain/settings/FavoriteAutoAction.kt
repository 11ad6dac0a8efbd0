package com.draroren.librarian.domain.settings

import kotlinx.serialization.Serializable

/** What is done automatically when an item is favorited. */
@Serializable
enum class FavoriteAutoAction { NONE, QUEUE, DOWNLOAD }
