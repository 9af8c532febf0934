package com.bitmovin.player.api.network

/**
 * What an HTTP request of the player is for.
 */
enum class HttpRequestType {
    /**
     * Passed to PreprocessHttpRequestCallback and reported in SourceEvent.DownloadFinished.
     */
    ManifestDash,
    ManifestHlsMaster,
    ManifestHlsVariant,
    ManifestSmooth,
    DrmLicenseWidevine,
    DrmLicensePlayReady,
    DrmLicenseNagraConnect,
    MediaVideo,
    MediaAudio,
    MediaSubtitles,

    /**
     * Any other request, e.g. for media segments.
     */
    Unknown,
}
