/*
 * Builds the DRM license-request plumbing that offline license operations and playback both use.
 * Each offline entry point gets a fresh OfflineLicenseHelper from createOfflineLicenseHelper and
 * runs one operation on it inside use. That helper wraps a DefaultDrmSessionManager around the
 * callback from createDrmCallback. createDrmCallback maps the config subtype to a request type and
 * builds a LicenseSession through createLicenseRequest. It then applies the filtered config
 * headers and any prepare callbacks to that session. No state is kept between calls, because every
 * call builds its own helper and session.
 */
package com.bitmovin.player.core.drm2

import android.util.Pair
import androidx.media3.common.C
import androidx.media3.common.DrmInitData
import androidx.media3.common.Format
import com.bitmovin.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import com.bitmovin.media3.exoplayer.drm.FrameworkMediaDrm
import com.bitmovin.media3.exoplayer.drm.HttpMediaDrmCallback
import com.bitmovin.media3.exoplayer.drm.OfflineLicenseHelper
import com.bitmovin.player.api.deficiency.SourceWarningCode
import com.bitmovin.player.api.deficiency.exception.UnsupportedDrmException
import com.bitmovin.player.api.drm.ClearKeyConfig
import com.bitmovin.player.api.drm.DrmConfig
import com.bitmovin.player.api.drm.NagraConnectConfig
import com.bitmovin.player.api.drm.PlayReadyConfig
import com.bitmovin.player.api.drm.PrepareLicenseCallback
import com.bitmovin.player.api.drm.PrepareMessageCallback
import com.bitmovin.player.api.drm.WidevineConfig
import com.bitmovin.player.api.network.HttpRequestType
import com.bitmovin.player.api.network.NetworkConfig
import com.bitmovin.player.core.drm3.BitmovinDrmSessionManager
import com.bitmovin.player.core.drm3.LicenseSession
import com.bitmovin.player.core.network.LicenseRequestData
import com.bitmovin.player.core.network.LicenseRequestFactory
import com.bitmovin.player.core.network.ListenerHttpDataSource.LicenseRequestListener
import com.bitmovin.player.core.network.createDataSourceFactory
import com.bitmovin.player.core.network.createHttpDataSourceFactory
import com.bitmovin.player.core.util.use
import com.bitmovin.player.core.warning.SourceWarningListener
import java.util.concurrent.Future

/**
 * Returns null without building a helper when the format is null, has no DRM init data, or has no
 * Widevine scheme data. The scheme data found only decides whether a download happens; the whole
 * format is what gets passed to downloadLicense.
 */
internal fun downloadOfflineLicense(
    format: Format?,
    drmConfig: DrmConfig,
    userAgent: String,
    warningCallback: SourceWarningListener,
): ByteArray? = format?.drmInitData?.findWidevineSchemeData()?.let {
    createOfflineLicenseHelper(drmConfig, userAgent, warningCallback)
        .use { helper -> helper.downloadLicense(format) }
}

/**
 * Builds a separate helper from the same config path as the download and renews the license
 * identified by drmId.
 */
internal fun renewOfflineLicense(
    drmId: ByteArray,
    drmConfig: DrmConfig,
    userAgent: String,
    warningCallback: SourceWarningListener
): Unit = createOfflineLicenseHelper(drmConfig, userAgent, warningCallback)
    .use { helper -> helper.renewLicense(drmId) }

internal fun releaseOfflineLicense(
    drmId: ByteArray,
    drmConfig: DrmConfig,
    userAgent: String,
    warningCallback: SourceWarningListener
) = createOfflineLicenseHelper(drmConfig, userAgent, warningCallback)
    .use { helper -> helper.releaseLicense(drmId) }

/**
 * Unlike the other helpers, this one does not go through createDrmCallback. It uses
 * BitmovinDrmSessionManager with null key request parameters and a plain HttpMediaDrmCallback on
 * licenseUrl, so DrmConfig headers, prepare callbacks and warnings play no part here.
 */
internal fun getLicenseDurationRemaining(drmId: ByteArray, licenseUrl: String?, userAgent: String?): Pair<*, *> =
    OfflineLicenseHelper(
        BitmovinDrmSessionManager.Builder()
            .setKeyRequestParameters(null)
            .build(HttpMediaDrmCallback(licenseUrl, false, createHttpDataSourceFactory(userAgent))),
        DrmSessionEventListener.EventDispatcher()
    ).use { helper -> helper.getLicenseDurationRemainingSec(drmId) }

/**
 * Scans the scheme data in index order and returns the first Widevine match. It returns null when
 * nothing matches, including when schemeDataCount is 0.
 */
private fun DrmInitData.findWidevineSchemeData(): DrmInitData.SchemeData? {
    for (i in 0 until schemeDataCount) {
        val schemeData = get(i)
        if (schemeData.matches(C.WIDEVINE_UUID)) {
            return schemeData
        }
    }

    return null
}

private fun createOfflineLicenseHelper(
    drmConfig: DrmConfig,
    userAgent: String,
    warningCallback: SourceWarningListener,
): OfflineLicenseHelper {
    // The listener, network config and future are all null, so offline license requests carry no
    // per-request listener, no NetworkConfig handling and no future.
    val drmCallback = createDrmCallback(
        drmConfig = drmConfig,
        userAgent = userAgent,
        licenseRequestListener = null,
        networkConfig = null,
        future = null,
        warningCallback = warningCallback,
    )

    // The session manager uses the UUID of the config together with the framework MediaDrm
    // provider, so the DRM scheme follows drmConfig.uuid.
    val drmSessionManager: DefaultDrmSessionManager = DefaultDrmSessionManager.Builder()
        .setUuidAndExoMediaDrmProvider(drmConfig.uuid, FrameworkMediaDrm.DEFAULT_PROVIDER)
        .build(drmCallback)

    return OfflineLicenseHelper(drmSessionManager, DrmSessionEventListener.EventDispatcher())
}

internal fun createDrmCallback(
    drmConfig: DrmConfig,
    userAgent: String,
    licenseRequestListener: LicenseRequestListener?,
    networkConfig: NetworkConfig?,
    future: Future<*>?,
    warningCallback: SourceWarningListener,
): HttpMediaDrmCallback {
    // The first matching branch wins. ClearKeyConfig fails through error with an
    // IllegalStateException, and any other unlisted subtype throws UnsupportedDrmException, so
    // only Widevine, NagraConnect and PlayReady continue past this point.
    val httpRequestType = when (drmConfig) {
        is WidevineConfig -> HttpRequestType.DrmLicenseWidevine
        is ClearKeyConfig -> error("Unexpected networking setup for ClearKey requested.")
        is NagraConnectConfig -> HttpRequestType.DrmLicenseNagraConnect
        is PlayReadyConfig -> HttpRequestType.DrmLicensePlayReady
        else -> throw UnsupportedDrmException("Unsupported DRM config: $drmConfig")
    }

    // This is true only for a PlayReadyConfig with a non-null licenseUrl. For example, a
    // PlayReadyConfig whose licenseUrl is null gives false, and so does a WidevineConfig with any
    // URL.
    val isPlayReadyClip = drmConfig is PlayReadyConfig && drmConfig.licenseUrl != null

    val licenseSession = createLicenseRequest(
        requestType = httpRequestType,
        licenseUrl = drmConfig.licenseUrl,
        userAgent = userAgent,
        licenseRequestListener = licenseRequestListener,
        networkConfig = networkConfig,
        future = future,
        warningCallback = warningCallback,
        isPlayReadyClip = isPlayReadyClip,
    )

    // Headers are applied to the session once it exists, one request property per valid header.
    applyDrmHeaders(licenseSession, drmConfig, warningCallback)

    // Only the three subtypes that passed the first when can reach this point. Each forwards its
    // own prepare callbacks, and the when needs no else branch because it is used as a statement.
    when (drmConfig) {
        is WidevineConfig -> licenseSession.attachPrepareCallbacks(
            drmConfig.prepareLicenseCallback,
            drmConfig.prepareMessageCallback,
        )

        is NagraConnectConfig -> licenseSession.attachPrepareCallbacks(
            drmConfig.prepareLicenseCallback,
            drmConfig.prepareMessageCallback,
        )

        is PlayReadyConfig -> licenseSession.attachPrepareCallbacks(
            drmConfig.prepareLicenseCallback,
            drmConfig.prepareMessageCallback,
        )
    }

    // The LicenseSession is returned under the HttpMediaDrmCallback return type.
    return licenseSession
}

private fun applyDrmHeaders(
    licenseSession: HttpMediaDrmCallback,
    drmConfig: DrmConfig,
    warningCallback: SourceWarningListener,
) {
    // A null header map is treated as empty, so it produces no warning and sets no properties.
    val httpHeaders = drmConfig.httpHeaders.orEmpty()
    // Headers with a null key or value are dropped and reported as a warning.
    val validHttpHeaders = httpHeaders.filter { it.key != null && it.value != null }

    // Example: headers {A to "1", B to null} give a valid size of 1 against 2. The warning then
    // reports a count of 1 and the filtered keys [B].
    if (validHttpHeaders.size != httpHeaders.size) {
        val invalidKeys: Set<*> = httpHeaders.keys - validHttpHeaders.keys
        warningCallback.onWarning(
            SourceWarningCode.General,
            "There are ${httpHeaders.size - validHttpHeaders.size} DRM HTTP header with `null` key or value. Filtered header key values: $invalidKeys",
        )
    }

    licenseSession.setKeyRequestProperties(validHttpHeaders)
}

/**
 * The layers wrap each other from the inside out. createDataSourceFactory(future, false) is
 * wrapped by LicenseRequestData, which adds the listener. That is wrapped by
 * LicenseRequestFactory, which adds the user agent, network config and warnings. LicenseSession
 * finally holds the URL and the PlayReady flag. The same request type is passed to both typed
 * layers.
 */
private fun createLicenseRequest(
    requestType: HttpRequestType,
    licenseUrl: String?,
    userAgent: String,
    licenseRequestListener: LicenseRequestListener?,
    networkConfig: NetworkConfig?,
    future: Future<*>?,
    warningCallback: SourceWarningListener,
    isPlayReadyClip: Boolean,
): LicenseSession = LicenseRequestFactory(
    userAgent = userAgent,
    dataSourceType = requestType,
    baseDataSourceFactory = LicenseRequestData(
        dataSourceType = requestType,
        baseDataSourceFactory = createDataSourceFactory(future, false),
        listener = licenseRequestListener,
    ),
    networkConfig = networkConfig,
    warningCallback = warningCallback,
).let { licenseRequestFactory ->
    LicenseSession(
        licenseUrl = licenseUrl,
        isPlayReadyClip = isPlayReadyClip,
        licenseRequestFactory = licenseRequestFactory,
    )
}

private fun LicenseSession.attachPrepareCallbacks(
    prepareLicenseCallback: PrepareLicenseCallback?,
    prepareMessageCallback: PrepareMessageCallback?,
) {
    // Callbacks are set only when at least one is present; otherwise the session keeps whatever
    // callbacks it already has. When just one of the two is present, the missing side passes its
    // bytes through unchanged.
    if (prepareMessageCallback != null || prepareLicenseCallback != null) {
        val callback = object : LicenseSession.LicenseCallbacks {
            override fun prepareMessage(data: ByteArray): ByteArray =
                prepareMessageCallback?.prepareMessage(data) ?: data

            override fun prepareLicense(response: ByteArray): ByteArray =
                prepareLicenseCallback?.prepareLicense(response) ?: response
        }

        setCallbacks(callback)
    }
}

/**
 * Sets one key request property per entry, in the iteration order of the map.
 */
private fun HttpMediaDrmCallback.setKeyRequestProperties(headers: Map<String, String>) {
    headers.forEach { (key, value) -> setKeyRequestProperty(key, value) }
}
