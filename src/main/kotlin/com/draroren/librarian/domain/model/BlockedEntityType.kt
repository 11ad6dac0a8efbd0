/*
 * Lists the kinds a BlockedEntity's type can take, serialized by constant name.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

@Serializable
enum class BlockedEntityType { BOOK, AUTHOR, SERIES, TAG }
