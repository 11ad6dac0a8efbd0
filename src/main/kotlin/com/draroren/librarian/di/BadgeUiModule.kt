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
    
    // Inject bridge into badge service when Koin starts
    single(createdAtStart = true) {
        // Nothing asks for this Unit definition, so it is created at start to run the wiring.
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
