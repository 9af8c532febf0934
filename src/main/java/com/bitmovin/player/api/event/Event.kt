package com.bitmovin.player.api.event

/**
 * An event of the player ([PlayerEvent]) or of a source ([SourceEvent]).
 */
sealed class Event
