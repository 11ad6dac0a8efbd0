/*
 * Row record for a blocked entity: its type, an optional numeric reference, a value and a label,
 * plus creation time, sync status text and a numeric deleted flag.
 */
package com.draroren.librarian.db

data class Blocked_entity(
    val id: kotlin.String,
    val entity_type: kotlin.String,
    val entity_ref_id: kotlin.Long?,
    val entity_value: kotlin.String,
    val entity_label: kotlin.String,
    val created_at: kotlin.Long,
    val sync_status: kotlin.String,
    val deleted: kotlin.Long
)
