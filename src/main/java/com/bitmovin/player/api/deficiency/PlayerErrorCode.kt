package com.bitmovin.player.api.deficiency

/**
 * Errors of the player, each with a numeric [value].
 */
enum class PlayerErrorCode(val value: Int) {
    /**
     * Player codes use the 1000s; source errors and warnings use the 2000s, so values never
     * overlap.
     */
    General(1001),
    DecoderGeneral(1101),
    DecoderInitializationFailed(1102),
}
