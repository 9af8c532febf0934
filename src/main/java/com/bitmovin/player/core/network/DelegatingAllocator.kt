/*
 * Forwards every Allocator call to a replaceable inner allocator, so the target can be set or
 * swapped after this object is handed out. Any call made before allocator is assigned throws,
 * because the field is lateinit.
 */
package com.bitmovin.player.core.network

import androidx.media3.exoplayer.upstream.Allocation
import androidx.media3.exoplayer.upstream.Allocator

internal class DelegatingAllocator : Allocator {
    lateinit var allocator: Allocator

    override fun getIndividualAllocationLength(): Int = allocator.individualAllocationLength

    override fun getTotalBytesAllocated(): Int = allocator.totalBytesAllocated

    override fun allocate(): Allocation = allocator.allocate()

    override fun release(allocationNode: Allocator.AllocationNode) = allocator.release(allocationNode)

    override fun release(allocation: Allocation) = allocator.release(allocation)

    override fun trim() = allocator.trim()
}
