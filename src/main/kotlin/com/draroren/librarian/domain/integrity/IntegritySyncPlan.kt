/*
 * Holds the planner's per-file entries and derives counts from them; each property recomputes on
 * every read, so results always reflect the entries list.
 */
package com.draroren.librarian.domain.integrity

data class IntegritySyncPlan(val entries: List<IntegrityPlanEntry>) {
    /**
     * Keeps the entries whose disposition is MISSING or UPDATED, in manifest order.
     */
    val repairEntries: List<IntegrityPlanEntry>
        get() = entries.filter { it.needsRepair }

    val checkedFiles: Int
        get() = entries.size

    val unchangedFiles: Int
        get() = entries.count { it.disposition == IntegrityFileDisposition.UNCHANGED }

    val legacyUnverifiedFiles: Int
        get() = entries.count { it.disposition == IntegrityFileDisposition.LEGACY_UNVERIFIED }
}
