/*
 * Registers one shared navigation gate and two notification presenters with Koin, binding each
 * presenter to its domain interface so callers resolve it by that interface.
 */
package com.draroren.librarian.di

import com.draroren.librarian.domain.community.CommunityNotificationPresenter
import com.draroren.librarian.domain.community.MessageNotificationPresenter
import com.draroren.librarian.ui.navigation.CommunityNavigationGate
import com.draroren.librarian.ui.notifications.CommunityNotificationPresenterImpl
import com.draroren.librarian.ui.notifications.MessageNotificationPresenterImpl
import org.koin.core.module.Module
import org.koin.dsl.module

val communityUiModule: Module = module {
    single {
        CommunityNavigationGate()
    }
    single<CommunityNotificationPresenter> {
        // get() resolves the constructor argument by type from Koin, and resolution throws if no
        // loaded module defines that type.
        CommunityNotificationPresenterImpl(get())
    }
    single<MessageNotificationPresenter> {
        MessageNotificationPresenterImpl(get())
    }
}
