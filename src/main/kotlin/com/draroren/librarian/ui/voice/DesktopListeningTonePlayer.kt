/*
 * Supplies a desktop listening tone that is just the AWT system beep.
 */
package com.draroren.librarian.ui.voice

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.awt.Toolkit

@Composable
fun createListeningTonePlayer(): ListeningTonePlayer {
    // remember keeps one instance across recompositions.
    return remember {
        object : ListeningTonePlayer {
            override fun playListeningTone() {
                Toolkit.getDefaultToolkit().beep()
            }
        }
    }
}
