package com.bitmovin.player.api.ui

/**
 * Shared instance built with all-default arguments.
 */
private val DEFAULT = PlayerViewConfig()

/**
 * Settings of a player view.
 */
class PlayerViewConfig
