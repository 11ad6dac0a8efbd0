/*
 * Reports a rejected ZIP entry; it can be caught as an IllegalArgumentException.
 */
package com.draroren.librarian.domain.player2

class UnsafeZipEntryException(entryName: String) : IllegalArgumentException("Invalid ZIP entry: $entryName")
