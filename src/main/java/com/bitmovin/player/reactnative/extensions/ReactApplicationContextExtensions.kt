/*
 * Gives a React context direct access to its player module.
 */
package com.bitmovin.player.reactnative.extensions

import com.bitmovin.player.reactnative.PlayerModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Typed nullable, so callers must handle a context without the module.
 */
val ReactApplicationContext.playerModule: PlayerModule?
    get() = getNativeModule(PlayerModule::class.java)
