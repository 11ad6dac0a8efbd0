/*
 * Pairs the received and sent message boxes with the lowercase string each one uses on the wire.
 */
package com.draroren.librarian.data.remote

enum class MessageBox(val wireValue: String) {
    RECEIVED("received"),
    SENT("sent"),
}
