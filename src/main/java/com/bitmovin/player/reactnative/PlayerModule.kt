/*
 * React Native module that keeps players in a map keyed by id, so native code can look them up.
 */
package com.bitmovin.player.reactnative

import com.bitmovin.player.api.Player
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * React Native module that holds the players by their id.
 */
class PlayerModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    private val players = mutableMapOf<String, Player>()

    override fun getName(): String = "PlayerModule"

    /**
     * Adding under an id that is already present replaces the player stored there.
     */
    fun add(id: String, player: Player) {
        players[id] = player
    }

    /**
     * Null for an id that was never added.
     */
    fun getPlayerOrNull(id: String): Player? = players[id]
}
