/*
 * Serializable date preference: AUTO or one of three explicit field orders, each stored by
 * constant name.
 */
package com.draroren.librarian.domain.settings

import kotlinx.serialization.Serializable

@Serializable
enum class DateFormatPreference {
    AUTO,
    MONTH_DAY_YEAR,
    DAY_MONTH_YEAR,
    YEAR_MONTH_DAY
}
