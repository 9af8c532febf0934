package com.bitmovin.player.api.deficiency

/**
 * Warnings of a source, each with a numeric [value].
 */
enum class SourceWarningCode(val value: Int) {
    /**
     * The 29xx range keeps warnings apart from the 2001–2305 source errors.
     */
    General(2900),
    DrmGeneral(2901),
    DrmKeyExpired(2902),
    DrmRequestFailed(2903),
    DrmSecurityLevelEnforcementFailed(2904),
}
