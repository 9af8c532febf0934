package com.bitmovin.player.core.warning

import com.bitmovin.player.api.deficiency.SourceWarningCode

/**
 * Receives the warnings of a source.
 */
fun interface SourceWarningListener {
    /**
     * A fun interface, so a lambda of code and message can implement it.
     */
    fun onWarning(code: SourceWarningCode, message: String)
}
