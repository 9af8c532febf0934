/*
 * Describes a NagraConnect DRM setup (license URL, operator vault, two optional prepare callbacks,
 * HTTP headers and the keep-alive flag) and passes the license URL with the NagraConnect scheme
 * UUID to the DrmConfig base. Instances come from the public constructor, from Builder.build or
 * from a Parcel through CREATOR. The parcel path depends on writeToParcel and the private Parcel
 * constructor handling the same fields in the same order after the base class part: operator
 * vault, then license callback, then message callback.
 */
package com.bitmovin.player.api.drm

import android.os.Parcel
import android.os.Parcelable
import com.bitmovin.player.base.internal.util.EnvironmentUtil
import com.bitmovin.player.core.scheme.DrmSchemes

class NagraConnectConfig : DrmConfig {
    constructor(
        licenseUrl: String,
        operatorVault: String,
        prepareMessageCallback: PrepareMessageCallback? = defaultPrepareMessageCallback,
        prepareLicenseCallback: PrepareLicenseCallback? = defaultPrepareLicenseCallback,
        httpHeaders: Map<String, String>? = defaultHttpHeaders,
        shouldKeepDrmSessionsAlive: Boolean = false
    ) : super(licenseUrl, UUID) {
        this.operatorVault = operatorVault
        this.prepareMessageCallback = prepareMessageCallback
        this.prepareLicenseCallback = prepareLicenseCallback
        // The map is copied, so later changes to the caller's map do not reach the config; a null
        // map stays null.
        this.httpHeaders = httpHeaders?.toMutableMap()
        this.shouldKeepDrmSessionsAlive = shouldKeepDrmSessionsAlive
    }

    /**
     * Key token used to provide authorization to a license of an NC/UOP2 protected SSM asset.
     */
    val operatorVault: String

    /**
     * See [PrepareMessageCallback]
     */
    val prepareMessageCallback: PrepareMessageCallback?

    /**
     * See [PrepareLicenseCallback]
     */
    val prepareLicenseCallback: PrepareLicenseCallback?

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The base class part is written first because the private Parcel constructor calls
        // super(parcel) before reading the fields below.
        super.writeToParcel(dest, flags)

        dest.writeString(operatorVault)
        // A callback that does not implement Parcelable becomes null through the as? cast and is
        // written as null, so it comes back as null after unparcelling.
        dest.writeParcelable(prepareLicenseCallback as? Parcelable, flags)
        // Must stay after the license callback, because the Parcel constructor reads the license
        // callback first.
        dest.writeParcelable(prepareMessageCallback as? Parcelable, flags)
    }

    override fun toString(): String {
        return "NagraConnectConfig(" +
                "licenseUrl=$licenseUrl, " +
                "httpHeaders=$httpHeaders, " +
                "isLicenseRenewable=$isLicenseRenewable, " +
                "shouldKeepDrmSessionsAlive=$shouldKeepDrmSessionsAlive, " +
                "operatorVault='$operatorVault', " +
                "prepareMessageCallback=$prepareMessageCallback, " +
                "prepareLicenseCallback=$prepareLicenseCallback" +
                ")"
    }

    /**
     * Collects the optional settings, then takes the two required values only in build, so a
     * config cannot be built without them.
     */
    class Builder {
        /**
         * These starting values match the constructor defaults, so build() with no setter calls
         * gives the same result as the constructor with only licenseUrl and operatorVault.
         */
        private var shouldKeepDrmSessionsAlive: Boolean = false
        private var prepareMessageCallback: PrepareMessageCallback? = defaultPrepareMessageCallback
        private var prepareLicenseCallback: PrepareLicenseCallback? = defaultPrepareLicenseCallback
        private var httpHeaders: Map<String, String>? = defaultHttpHeaders

        /**
         * @see [NagraConnectConfig.httpHeaders]
         */
        fun setHttpHeaders(httpHeaders: Map<String, String>?): Builder {
            this.httpHeaders = httpHeaders
            return this
        }

        /**
         * @see [NagraConnectConfig.prepareLicenseCallback]
         */
        fun setPrepareLicenseCallback(prepareLicenseCallback: PrepareLicenseCallback?): Builder {
            this.prepareLicenseCallback = prepareLicenseCallback
            return this
        }

        /**
         * @see [NagraConnectConfig.prepareMessageCallback]
         */
        fun setPrepareMessageCallback(prepareMessageCallback: PrepareMessageCallback?): Builder {
            this.prepareMessageCallback = prepareMessageCallback
            return this
        }

        /**
         * Decides if the DRM session created for this config should be moved from active to keep-alive state for later use.
         * If not set this defaults to false.
         *
         * @see [DrmConfig.shouldKeepDrmSessionsAlive]
         */
        fun setShouldKeepDrmSessionsAlive(shouldKeepDrmSessionsAlive: Boolean): Builder {
            this.shouldKeepDrmSessionsAlive = shouldKeepDrmSessionsAlive
            return this
        }

        /**
         * Creates an instance of [NagraConnectConfig] class.
         *
         * @param licenseUrl NC/UOP2 license URL.
         * @param operatorVault Key token used to provide authorization to a license of an NC/UOP2 protected SSM asset.
         */
        fun build(
            licenseUrl: String,
            operatorVault: String
        ) = NagraConnectConfig(
            licenseUrl = licenseUrl,
            operatorVault = operatorVault,
            prepareMessageCallback = prepareMessageCallback,
            prepareLicenseCallback = prepareLicenseCallback,
            httpHeaders = httpHeaders,
            shouldKeepDrmSessionsAlive = shouldKeepDrmSessionsAlive
        )
    }

    companion object {
        @JvmField
        internal val UUID = DrmSchemes.nagraConnectUuid

        @JvmField
        val CREATOR: Parcelable.Creator<NagraConnectConfig> = object : Parcelable.Creator<NagraConnectConfig> {
            override fun createFromParcel(parcel: Parcel) = NagraConnectConfig(parcel)

            override fun newArray(size: Int): Array<NagraConnectConfig?> = arrayOfNulls(size)
        }
    }

    private constructor(parcel: Parcel) : super(parcel) {
        // A null string here means the parcel was not written by writeToParcel, so reading fails
        // instead of creating a config without a vault.
        operatorVault = parcel.readString()
            ?: throw IllegalStateException("Could not get operator vault from parcel.")
        // From API level 33 the overload that takes a class argument is used; Any::class.java
        // accepts any type, and the cast below throws ClassCastException if the object is not a
        // PrepareLicenseCallback.
        prepareLicenseCallback = (if (EnvironmentUtil.buildSdkInt >= 33) parcel.readParcelable(
            PrepareLicenseCallback::class.java.classLoader,
            Any::class.java
        ) else parcel.readParcelable<Parcelable>(PrepareLicenseCallback::class.java.classLoader)) as PrepareLicenseCallback?
        prepareMessageCallback = (if (EnvironmentUtil.buildSdkInt >= 33) parcel.readParcelable(
            PrepareMessageCallback::class.java.classLoader,
            Any::class.java
        ) else parcel.readParcelable<Parcelable>(PrepareMessageCallback::class.java.classLoader)) as PrepareMessageCallback?
    }
}
