package com.draroren.librarian.util

import com.draroren.librarian.ui.util.getString

/**
 * Wires [UserErrors]' kind-to-text resolver to this app's localized strings
 * when constructed.
 */
class UserErrorMessageInstaller {
    init {
        // The resolver is installed only when an instance is constructed.
        UserErrors.resolver = { kind -> getString(kind.messageKey()) }
    }
}
