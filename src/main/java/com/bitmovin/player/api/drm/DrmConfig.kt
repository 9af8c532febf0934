package com.bitmovin.player.api.drm

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

/**
 * Default of the configs' [PrepareMessageCallback]: none.
 */
internal val defaultPrepareMessageCallback: PrepareMessageCallback? = null

/**
 * Default of the configs' [PrepareLicenseCallback]: none.
 */
internal val defaultPrepareLicenseCallback: PrepareLicenseCallback? = null

/**
 * Default of the configs' HTTP headers: none.
 */
internal val defaultHttpHeaders: Map<String, String>? = null

/**
 * The DRM settings of a source for the scheme [uuid].
 *
 * @property licenseUrl Where licenses are requested; null uses the URL the content names.
 */
abstract class DrmConfig : Parcelable {
    /**
     * Null licence URL is written and read back as null.
     */
    val licenseUrl: String?

    val uuid: UUID

    /**
     * Headers added to each license request.
     */
    var httpHeaders: MutableMap<String, String>? = null

    /**
     * Whether a license can be renewed when it expires.
     */
    var isLicenseRenewable: Boolean = false

    /**
     * Whether the DRM sessions of this config are kept for later use when they are no longer
     * needed, instead of being released.
     */
    var shouldKeepDrmSessionsAlive: Boolean = false

    protected constructor(licenseUrl: String?, uuid: UUID) {
        this.licenseUrl = licenseUrl
        this.uuid = uuid
    }

    /**
     * Reads the fields in the order [writeToParcel] writes them.
     */
    protected constructor(parcel: Parcel) {
        licenseUrl = parcel.readString()
        // Arguments are evaluated left to right, so the first long read is the most significant
        // bits, matching the write order.
        uuid = UUID(parcel.readLong(), parcel.readLong())
        val headerCount = parcel.readInt()
        // A count of -1 restores null, while 0 gives an empty map; the two stay distinct.
        httpHeaders = if (headerCount < 0) {
            null
        } else {
            // Keeps the headers in the order they were written.
            LinkedHashMap<String, String>().apply {
                // Key before value; swapping the reads would swap every header pair.
                repeat(headerCount) { put(parcel.readString()!!, parcel.readString()!!) }
            }
        }
        // Booleans travel as 1 or 0.
        isLicenseRenewable = parcel.readInt() != 0
        shouldKeepDrmSessionsAlive = parcel.readInt() != 0
    }

    /**
     * Writes licence URL, uuid, headers (count, -1 for none, then key and value of each), and the
     * two flags; subclasses write their own fields after these.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(licenseUrl)
        dest.writeLong(uuid.mostSignificantBits)
        dest.writeLong(uuid.leastSignificantBits)
        val headers = httpHeaders
        // -1 marks a null map so it is not confused with an empty one.
        dest.writeInt(headers?.size ?: -1)
        headers?.forEach { (key, value) ->
            dest.writeString(key)
            dest.writeString(value)
        }
        dest.writeInt(if (isLicenseRenewable) 1 else 0)
        dest.writeInt(if (shouldKeepDrmSessionsAlive) 1 else 0)
    }

    /**
     * No file descriptors are written.
     */
    override fun describeContents(): Int = 0
}
