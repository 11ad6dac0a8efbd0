/*
 * Maps a community status to a mode: null gives UNSUPPORTED, "demo" gives DEMO even when disabled,
 * and "full" gives FULL only when enabled.
 */
package com.draroren.librarian.domain.community

import com.draroren.librarian.data.remote.dto.CommunityStatusDto

enum class CommunityMode {
    UNSUPPORTED,
    DEMO,
    FULL,
    ;

    companion object {
        fun from(status: CommunityStatusDto?): CommunityMode = when {
            status == null -> UNSUPPORTED
            status.mode == "demo" -> DEMO
            status.enabled && status.mode == "full" -> FULL
            else -> UNSUPPORTED
        }
    }
}
