package com.draroren.librarian.util

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NetworkStatusManagerImpl : NetworkStatusManager {
    private val _networkStatus = MutableStateFlow(NetworkStatus.UNKNOWN)
    override val networkStatus: StateFlow<NetworkStatus> = _networkStatus.asStateFlow()

    private val scope = CoroutineScope(Dispatchers.IO)
    private var isMonitoring = false

    override fun isConnected() = _networkStatus.value == NetworkStatus.CONNECTED

    override fun startMonitoring() {
        // A second call while monitoring does nothing. After stopMonitoring, the next call runs
        // another check.
        if (isMonitoring) return
        isMonitoring = true
        // Runs a single connectivity check
        scope.launch {
            checkConnectivity()
        }
    }

    override fun stopMonitoring() {
        isMonitoring = false
    }

    private suspend fun checkConnectivity() {
        // Connectivity check by reaching a public DNS host (-Dlibrarian.connectivityHost points it
        // elsewhere)
        val isReachable = try {
            // Each probe waits up to 3000 ms. Any exception, for example a security or host
            // error, counts as unreachable. A DNS host answers on its DNS port; a host without
            // one, such as this machine, still passes isReachable, which counts a refused echo
            // port as an answer.
            val host = System.getProperty("librarian.connectivityHost") ?: "8.8.8.8"
            runCatching { Socket().use { it.connect(InetSocketAddress(host, 53), 3000) } }.isSuccess ||
                InetAddress.getByName(host).isReachable(3000)
        } catch (_: Exception) {
            false
        }

        _networkStatus.value = if (isReachable) {
            NetworkStatus.CONNECTED
        } else {
            NetworkStatus.DISCONNECTED
        }
    }
}
