/*
 * Lets components reach the player's sources, either the active one or any source by the id it
 * carries.
 */
package com.bitmovin.player.core.source

/**
 * Looks up the player's source instances.
 */
internal interface SourceProvider {
    fun requireActiveSource(): InternalSource

    fun findActiveSource(): InternalSource?

    fun getSources(): List<InternalSource>

    fun requireSourceById(id: String): InternalSource

    fun findSourceById(id: String): InternalSource?
}
