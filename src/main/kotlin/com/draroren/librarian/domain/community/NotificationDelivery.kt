package com.draroren.librarian.domain.community

/**
 * How new messages/recommendations surface on this device.
 */
enum class NotificationDelivery(val wireValue: String) {
    SHOW("show"),

    BADGE("badge"),

    OFF("off"),
    ;

    /**
     * Matching is exact and case-sensitive, so "BADGE" or null both give SHOW.
     */
    companion object {
        /** Unknown/absent wire values resolve to the default ([SHOW]). */
        fun fromWire(value: String?): NotificationDelivery = entries.firstOrNull { it.wireValue == value } ?: SHOW
    }
}
