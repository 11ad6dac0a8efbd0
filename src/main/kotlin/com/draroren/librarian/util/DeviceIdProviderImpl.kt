/*
 * Builds a desktop device ID from the OS name, architecture and user name, and a display name that
 * a user-set value can override. That name is kept in a properties file under the home directory,
 * read once at construction and rewritten on each setDeviceName; read and write failures are only
 * logged.
 */
package com.draroren.librarian.util

import io.github.aakira.napier.Napier
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

class DeviceIdProviderImpl : DeviceIdProvider {
    private val propsFile = File(System.getProperty("user.home"), ".librarian/device_identity.properties")
    /**
     * Declared after propsFile, which this initializer reads; a missing file leaves props empty.
     */
    private val props = Properties().apply { loadProps(this) }

    override fun getDeviceId(): String {
        val os = System.getProperty("os.name") ?: "unknown_os"
        val arch = System.getProperty("os.arch") ?: "unknown_arch"
        val user = System.getProperty("user.name") ?: "unknown_user"
        // Spaces become underscores before lowercasing, e.g. "Mac OS X", "aarch64", "user" gives
        // "desktop_mac_os_x_aarch64_user".
        return "desktop_${os}_${arch}_$user".replace(" ", "_").lowercase()
    }

    override fun getDeviceName(): String {
        val customName = props.getProperty("device_name")
        // A blank stored name falls back to the OS-based name.
        if (!customName.isNullOrBlank()) return customName

        val os = System.getProperty("os.name") ?: "Desktop"
        return "Desktop ($os)"
    }

    override fun setDeviceName(name: String) {
        props.setProperty("device_name", name)
        saveProps()
    }

    private fun loadProps(p: Properties) {
        try {
            if (propsFile.exists()) {
                FileInputStream(propsFile).use { p.load(it) }
            }
        } catch (e: Exception) {
            Napier.w("Failed to load device properties: ${e.message}", tag = "DeviceIdProvider")
        }
    }

    private fun saveProps() {
        try {
            // Ensure parent directory exists
            propsFile.parentFile?.let { if (!it.exists()) it.mkdirs() }
            FileOutputStream(propsFile).use { props.store(it, "Librarian Device Identity") }
        } catch (e: Exception) {
            Napier.w("Failed to save device properties: ${e.message}", tag = "DeviceIdProvider")
        }
    }
}
