package com.draroren.librarian.di

import com.draroren.librarian.badges.NotifyingBadgeV2Service
import com.draroren.librarian.ui.navigation.BadgeNavigationGate
import com.draroren.librarian.ui.notifications.BadgeNotificationBridgeImpl
import com.draroren.librarian.ui.notifications.BadgeNotificationService
import com.draroren.librarian.ui.screens.badges.BadgeViewModel
import org.koin.dsl.module

val badgeUiModule = module {
    // Badge notification service
    single { BadgeNotificationService() }
    
    // Navigation gate
    single { BadgeNavigationGate() }
    
    // Bridge implementation
    single { 
        BadgeNotificationBridgeImpl(
            get()
        )
    }
    
    // Inject bridge into badge service when this Unit definition is resolved
    single {
        // Koin singles are lazy by default, so this wiring runs only once something first resolves
        // this Unit definition.
        val badgeService = get<NotifyingBadgeV2Service>()
        val bridge = get<BadgeNotificationBridgeImpl>()
        badgeService.setNotificationBridge(bridge)
    }
    
    // Badge ViewModel
    factory {
        BadgeViewModel(
            get(),
            get()
        )
    }
}
