/*
 * Maps a relationship label to its inverse label, ignoring case on lookup and returning
 * unrecognized labels unchanged.
 */
package com.draroren.librarian.domain.model

// ── Relationship inverse map ────────────────────────────────────────────────

private val inverseRelationshipMap = mapOf(
    "mentor" to "Student",
    "student" to "Mentor",
    "parent" to "Child",
    "child" to "Parent",
    "boss" to "Employee",
    "employee" to "Boss",
    "leader" to "Follower",
    "follower" to "Leader",
    "teacher" to "Student",
)

fun inverseRelationship(relationship: String): String {
    // Matches come back capitalized, so "MENTOR" and "mentor" both yield "Student".
    return inverseRelationshipMap[relationship.lowercase()] ?: relationship
}
