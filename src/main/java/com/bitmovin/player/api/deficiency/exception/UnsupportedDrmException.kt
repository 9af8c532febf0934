package com.bitmovin.player.api.deficiency.exception

/**
 * Thrown for a DRM configuration that the player cannot handle.
 */
class UnsupportedDrmException(message: String) : Exception(message)
