package com.bitmovin.player.api.deficiency

/**
 * Errors of a source, each with a numeric [value].
 */
enum class SourceErrorCode(val value: Int) {
    /**
     * Grouped by hundreds: 20xx general, 21xx network, 22xx parsing, 23xx DRM. Source warnings use
     * 29xx.
     */
    General(2001),
    NetworkGeneral(2101),

    /**
     * A server answered with an HTTP error status.
     */
    HttpStatus(2102),

    /**
     * A manifest or media container could not be read.
     */
    ParsingFailed(2201),
    DrmGeneral(2301),
    DrmKeyExpired(2302),
    DrmConfigurationFailed(2303),
    DrmRequestFailed(2304),

    /**
     * The device does not support the DRM scheme.
     */
    DrmUnsupported(2305),
}
