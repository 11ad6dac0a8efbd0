/*
 * Adds one card per admin user to a lazy list. Each card's OTP, QR and verify buttons call
 * view-model actions with that user's id, while the tag-filter button hands the whole user back to
 * the caller.
 */
package com.draroren.librarian.ui.screens.admin

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.draroren.librarian.data.remote.dto.AdminUserDto
import com.draroren.librarian.domain.admin.AdminViewModel

fun LazyListScope.adminUserItems(users: List<AdminUserDto>,
                     adminViewModel: AdminViewModel,
                     onOpenTagFilters: (AdminUserDto) -> Unit) {

    // No key is given, so rows are identified by their position in the list.
    items(users) { user ->
        UserCard(
            user = user,
            onSendOtp = { adminViewModel.sendOtpToUser(user.id) },
            onGenQr = { adminViewModel.generateLoginQrForUser(user.id) },
            onVerify = { adminViewModel.verifyUser(user.id) },
            onTagFilter = { onOpenTagFilters(user) }
        )
    }
}
