/*
 * Serializable set of five badge tiers.
 */
package com.draroren.librarian.badges

import kotlinx.serialization.Serializable

@Serializable
enum class BadgeTier {
  /**
   * Ordinals follow declaration order: Bronze 0 through Diamond 4.
   */
  Bronze, Silver, Gold, Platinum, Diamond;
}
