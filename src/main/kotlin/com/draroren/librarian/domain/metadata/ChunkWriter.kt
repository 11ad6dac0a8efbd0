package com.draroren.librarian.domain.metadata

import java.io.BufferedOutputStream

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

// Writes each received chunk to the output and adds its length to the running total.
private class ChunkWriter(
    private val output: BufferedOutputStream,
    private val totalBytes: Ref.LongRef,
) : FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        output.write(value)
        // Runs only after write returns, so a throwing write leaves the shared total unchanged.
        totalBytes.element += value.size
    }
}
