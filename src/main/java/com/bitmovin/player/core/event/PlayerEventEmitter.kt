package com.bitmovin.player.core.event

/**
 * The player's emitter. It hands out player events, and the source events that concern the player
 * as a whole (for example those of the active source).
 */
internal class PlayerEventEmitter : EventEmitter()
