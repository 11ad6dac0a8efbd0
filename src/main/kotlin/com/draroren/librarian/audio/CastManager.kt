/*
 * Opens the operating system's own sound output settings so the user can choose an output device
 * there rather than in the app. It first logs every Java Sound mixer, then picks a launcher by a
 * substring of the lowercased os.name, and reports failure with a log entry and a modal warning
 * dialog.
 */
package com.draroren.librarian.audio

import io.github.aakira.napier.Napier

import java.awt.Desktop
import java.net.URI

import javax.sound.sampled.AudioSystem
import javax.swing.JOptionPane

/**
 * Desktop implementation of CastManager.
 * Casting is natively supported on Desktop via the Windows, macOS, or Linux OS Sound settings.
 */
class CastManager {
    /**
     * Constant true: no shown case makes the selector unavailable.
     */
    val isCastingSupported: Boolean
        get() = true

    fun showCastRouteSelector() {
        // Lowercased once so the substring checks below match names such as "Windows 11" or "Mac
        // OS X".
        val os = System.getProperty("os.name").lowercase()
        Napier.i("Opening system sound settings for OS: $os", tag = "CastManager")

        // Mixer listing is diagnostic only; a failure here is logged and does not stop the
        // settings launch.
        try {
            val mixers = AudioSystem.getMixerInfo()
            Napier.d("Available Desktop Audio Mixers:", tag = "CastManager")
            mixers.forEach { 
                Napier.d(" - ${it.name}: ${it.description}", tag = "CastManager") 
            }
        } catch (e: Exception) {
            Napier.w("Could not list audio mixers", e, tag = "CastManager")
        }

        try {
            when {
                os.contains("win") -> {
                    try {
                        // The ms-settings URI goes to the default URI handler; without BROWSE
                        // support the classic Control Panel playback tab is run instead.
                        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                            Desktop.getDesktop().browse(URI("ms-settings:sound"))
                        } else {
                            Runtime.getRuntime().exec(arrayOf("control", "mmsys.cpl,,playback"))
                        }
                    } catch (e: Exception) {
                        // Also used if browsing throws; if this exec fails too, the outer catch
                        // shows the warning dialog.
                        Runtime.getRuntime().exec(arrayOf("control", "mmsys.cpl,,playback"))
                    }
                }
                os.contains("mac") -> {
                    Runtime.getRuntime().exec(arrayOf("open", "/System/Library/PreferencePanes/Sound.prefPane"))
                }
                // These substrings cover Linux and other Unix-like names; candidates are tried in
                // list order until one starts.
                os.contains("nix") || os.contains("nux") || os.contains("aix") -> {
                    // Comprehensive list of Linux sound settings fallbacks
                    val linuxManagers = listOf(
                        "pavucontrol",                  // PulseAudio / PipeWire
                        "gnome-control-center sound",    // GNOME Settings
                        "systemsettings kcm_pulseaudio", // KDE Plasma 5 & 6
                        "systemsettings5 kcm_pulseaudio",// KDE Fallback
                        "kcmshell6 kcm_pulseaudio",      // KDE 6 Native Shell
                        "kcmshell5 kcm_pulseaudio",      // KDE 5 Native Shell
                        "mate-volume-control",          // MATE
                        "cinnamon-settings sound",      // Cinnamon
                        "pavucontrol-qt",               // Lightweight Qt PulseAudio
                        "xfce4-settings-manager",       // Xfce Settings Manager
                        "xfce4-volume-control"          // Xfce Volume Control (Mixer)
                    )
                    
                    var executed = false
                    for (cmd in linuxManagers) {
                        try {
                            // Split on spaces into an argument array, so each entry is a program
                            // followed by its arguments; a missing program makes exec throw.
                            Runtime.getRuntime().exec(cmd.split(" ").toTypedArray())
                            executed = true
                            // Success only means the process started; its exit status is not
                            // checked.
                            break // Successfully launched, exit the loop
                        } catch (e: Exception) {
                            // Command missing, continue to the next fallback
                        }
                    }
                    // Reached only when every candidate threw; the dialog blocks this thread until
                    // dismissed.
                    if (!executed) {
                        Napier.w("Could not find a standard Linux sound settings GUI", tag = "CastManager")
                        JOptionPane.showMessageDialog(
                            null,
                            "Could not find or open a standard Linux sound settings panel.",
                            "Librarian",
                            JOptionPane.WARNING_MESSAGE
                        )
                    }
                }
                else -> {
                    Napier.w("Unsupported Desktop OS for launching sound settings: $os", tag = "CastManager")
                }
            }
        } catch (e: Exception) {
            // Catches failures from the Windows fallback or the macOS command, since Linux
            // failures are already caught per command.
            Napier.e("Failed to launch system sound settings", e, tag = "CastManager")
            JOptionPane.showMessageDialog(
                null,
                "Failed to open system sound settings.",
                "Librarian",
                JOptionPane.WARNING_MESSAGE
            )
        }
    }
}
