/*
 * Receives user notification DTOs as one list per call for display.
 */
package com.draroren.librarian.domain.community

import com.draroren.librarian.data.remote.dto.UserNotificationDto

/** Presents community notifications. */
interface CommunityNotificationPresenter {
    fun present(notifications: List<UserNotificationDto>)
}
