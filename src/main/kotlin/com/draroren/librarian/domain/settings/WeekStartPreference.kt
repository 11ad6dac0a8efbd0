/*
 * Serializable choice of which day, Sunday or Monday, begins the week.
 */
package com.draroren.librarian.domain.settings

import kotlinx.serialization.Serializable

@Serializable
enum class WeekStartPreference { SUNDAY, MONDAY }
