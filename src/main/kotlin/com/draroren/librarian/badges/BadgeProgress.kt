/*
 * Serializable snapshot of one badge's progress counters; omitted numeric fields default to zero.
 */
package com.draroren.librarian.badges

import kotlinx.serialization.Serializable

@Serializable
data class BadgeProgress(
  val id: BadgeId,
  val current: Long = 0L,
  val target: Long = 0L,
  val earnedCount: Int = 0,
  val lastEarnedAtEpochMs: Long? = null,
)
