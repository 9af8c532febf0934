package com.bitmovin.player.core.drm

import com.bitmovin.player.base.internal.Disposable

/**
 * Follows a source's manifests and emits the DRM data found in them, until it is disposed.
 */
internal interface DrmDataTracker : Disposable
