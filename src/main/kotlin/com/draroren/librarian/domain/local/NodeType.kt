/*
 * The four kinds a local entry can be, from playable items to empty folders.
 */
package com.draroren.librarian.domain.local

enum class NodeType {
    PlayableFolder,
    ContainerFolder,
    PlayableFile,
    EmptyFolder,
}
