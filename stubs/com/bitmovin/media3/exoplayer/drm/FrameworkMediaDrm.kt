// Stand-in for the engine's modified FrameworkMediaDrm, built on androidx.media3 (1.8.0). It also stands in for
// the device's DRM module, which these machines lack: a plain in-memory ExoMediaDrm.
package com.bitmovin.media3.exoplayer.drm

import android.os.PersistableBundle
import androidx.media3.common.C
import androidx.media3.common.DrmInitData.SchemeData
import androidx.media3.decoder.CryptoConfig
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.FrameworkCryptoConfig
import androidx.media3.exoplayer.drm.WidevineUtil
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * In-memory stand-in for the device's DRM module: there is no platform MediaDrm here, so this
 * [ExoMediaDrm] keeps everything in memory. Sessions are ids it hands out, properties are kept in
 * maps, a key request carries the scheme data's init data (after [adjustRequestInitData]), and a
 * key response is kept per session as that session's keys. Offline licenses outlive the instance
 * (as a device keeps them across MediaDrm instances): they are kept per process and scheme.
 * The module enforces no license policy, so keys never expire and no provisioning is needed.
 */
open class FrameworkMediaDrm(private val uuid: UUID) : ExoMediaDrm {

    private class Session {
        /** Key type of the last key request made for this session. */
        var keyType = 0
        /** Init data the session's keys were requested with. */
        var initData: ByteArray? = null
        /** The key response provided for this session, if any. */
        var keys: ByteArray? = null
        /** The offline key set this session restored or stored. */
        var keySetId: ByteArray? = null
    }

    private class OfflineLicense(val uuid: UUID, val keySetId: ByteArray, val initData: ByteArray?, val keys: ByteArray)

    private val stringProperties = HashMap<String, String>()
    private val byteArrayProperties = HashMap<String, ByteArray>()
    private val sessions = HashMap<String, Session>()
    private var referenceCount = 1

    /**
     * Adjusts the init data of a key request before it is sent. Returns [initData] itself, so the
     * key request carries the very array it was given.
     */
    open fun adjustRequestInitData(uuid: UUID, initData: ByteArray): ByteArray = initData

    override fun setOnEventListener(listener: ExoMediaDrm.OnEventListener?) {
        // The in-memory module raises no events.
    }

    override fun setOnKeyStatusChangeListener(listener: ExoMediaDrm.OnKeyStatusChangeListener?) {
        // The in-memory module raises no key status changes.
    }

    override fun setOnExpirationUpdateListener(listener: ExoMediaDrm.OnExpirationUpdateListener?) {
        // Keys of the in-memory module never expire.
    }

    override fun openSession(): ByteArray {
        val sessionId = "session-${nextId.incrementAndGet()}".toByteArray(Charsets.ISO_8859_1)
        sessions[key(sessionId)] = Session()
        return sessionId
    }

    override fun closeSession(sessionId: ByteArray) {
        sessions.remove(key(sessionId))
    }

    override fun getKeyRequest(
        scope: ByteArray,
        schemeDatas: List<SchemeData>?,
        keyType: Int,
        optionalParameters: HashMap<String, String>?,
    ): ExoMediaDrm.KeyRequest {
        if (keyType == ExoMediaDrm.KEY_TYPE_RELEASE) {
            // For a release the scope is the offline key set id.
            offlineLicense(scope)
            return ExoMediaDrm.KeyRequest(scope, "", ExoMediaDrm.KeyRequest.REQUEST_TYPE_RELEASE)
        }
        val session = session(scope)
        val schemeData = schemeDatas?.firstOrNull()
        val requestType = if (session.keys == null) {
            ExoMediaDrm.KeyRequest.REQUEST_TYPE_INITIAL
        } else {
            ExoMediaDrm.KeyRequest.REQUEST_TYPE_RENEWAL
        }
        // Without scheme data (renewing restored offline keys) the request repeats the init data
        // the keys were obtained with.
        val initData = if (schemeData != null) {
            adjustRequestInitData(uuid, checkNotNull(schemeData.data) { "Scheme data without init data" })
        } else {
            checkNotNull(session.initData) { "No scheme data for the key request" }
        }
        session.keyType = keyType
        session.initData = initData
        return ExoMediaDrm.KeyRequest(initData, schemeData?.licenseServerUrl ?: "", requestType)
    }

    override fun provideKeyResponse(scope: ByteArray, response: ByteArray): ByteArray? {
        val session = sessions[key(scope)]
        if (session == null) {
            // A response whose scope is an offline key set id answers a release request.
            offlineLicense(scope)
            offlineLicenses.remove(key(scope))
            return null
        }
        session.keys = response
        if (session.keyType != ExoMediaDrm.KEY_TYPE_OFFLINE) return null
        // Offline keys are stored under a key set id; renewing restored keys keeps their id.
        val keySetId = session.keySetId ?: "keyset-${nextId.incrementAndGet()}".toByteArray(Charsets.ISO_8859_1)
        offlineLicenses[key(keySetId)] = OfflineLicense(uuid, keySetId, session.initData, response)
        session.keySetId = keySetId
        return keySetId
    }

    override fun getProvisionRequest(): ExoMediaDrm.ProvisionRequest =
        // Never needed: the in-memory module is always provisioned.
        ExoMediaDrm.ProvisionRequest(ByteArray(0), "")

    override fun provideProvisionResponse(response: ByteArray) {
        // The in-memory module is always provisioned.
    }

    override fun queryKeyStatus(sessionId: ByteArray): Map<String, String> {
        if (session(sessionId).keys == null) return emptyMap()
        // No license policy: the durations are unlimited.
        val unlimited = Long.MAX_VALUE.toString()
        return mapOf(
            WidevineUtil.PROPERTY_LICENSE_DURATION_REMAINING to unlimited,
            WidevineUtil.PROPERTY_PLAYBACK_DURATION_REMAINING to unlimited,
        )
    }

    /**
     * Always false here; media3 asks the platform module, which can require a secure decoder.
     */
    override fun requiresSecureDecoder(sessionId: ByteArray, mimeType: String): Boolean = false

    override fun acquire() {
        check(referenceCount > 0)
        referenceCount++
    }

    override fun release() {
        if (--referenceCount == 0) {
            sessions.clear()
        }
    }

    override fun restoreKeys(sessionId: ByteArray, keySetId: ByteArray) {
        val session = session(sessionId)
        val license = offlineLicense(keySetId)
        session.keys = license.keys
        session.initData = license.initData
        session.keySetId = keySetId
    }

    override fun removeOfflineLicense(keySetId: ByteArray) {
        offlineLicense(keySetId)
        offlineLicenses.remove(key(keySetId))
    }

    override fun getOfflineLicenseKeySetIds(): List<ByteArray> =
        offlineLicenses.values.filter { it.uuid == uuid }.map { it.keySetId }

    override fun getMetrics(): PersistableBundle? = null

    /**
     * Properties start empty, so even a standard one such as the vendor throws until set; a
     * platform module reports those itself.
     */
    override fun getPropertyString(propertyName: String): String =
        stringProperties[propertyName] ?: throw IllegalArgumentException("Unknown property: $propertyName")

    override fun getPropertyByteArray(propertyName: String): ByteArray =
        byteArrayProperties[propertyName] ?: throw IllegalArgumentException("Unknown property: $propertyName")

    override fun setPropertyString(propertyName: String, value: String) {
        stringProperties[propertyName] = value
    }

    override fun setPropertyByteArray(propertyName: String, value: ByteArray) {
        byteArrayProperties[propertyName] = value
    }

    override fun createCryptoConfig(sessionId: ByteArray): CryptoConfig = FrameworkCryptoConfig(uuid, sessionId)

    override fun getCryptoType(): Int = C.CRYPTO_TYPE_FRAMEWORK

    private fun session(sessionId: ByteArray): Session =
        sessions[key(sessionId)] ?: throw IllegalStateException("Unknown session")

    private fun offlineLicense(keySetId: ByteArray): OfflineLicense =
        offlineLicenses[key(keySetId)]?.takeIf { it.uuid == uuid }
            ?: throw IllegalArgumentException("Unknown key set id")

    companion object {
        /** Creates a [FrameworkMediaDrm] for the requested scheme. */
        val DEFAULT_PROVIDER: ExoMediaDrm.Provider = ExoMediaDrm.Provider { uuid -> FrameworkMediaDrm(uuid) }

        private val nextId = AtomicLong()
        private val offlineLicenses = ConcurrentHashMap<String, OfflineLicense>()

        private fun key(id: ByteArray) = String(id, Charsets.ISO_8859_1)
    }
}
