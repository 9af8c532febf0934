package com.bitmovin.player.core.source

import com.bitmovin.player.api.live.LiveConfig
import com.bitmovin.player.api.source.LoadingState
import com.bitmovin.player.api.source.SourceConfig
import com.bitmovin.player.core.deficiency.DeficiencyService
import com.bitmovin.player.core.event.EventEmitter
import com.bitmovin.player.core.serializers.DefaultSourceSerializer
import kotlinx.serialization.Serializable
import java.util.UUID

/**
 * A source that reads its player-side state through the component it is bound to. While it is not
 * part of a player it is unloaded, inactive and has no known duration.
 */
@Serializable(with = DefaultSourceSerializer::class)
internal class DefaultSource(
    override val config: SourceConfig,
    override val id: String = UUID.randomUUID().toString(),
) : InternalSource {
    /**
     * Owned by the source itself, so its listeners stay through binding and removal.
     */
    override val eventEmitter = EventEmitter()

    /**
     * Reports the source's deficiencies through this source's own emitter.
     */
    override val deficiencyService = DeficiencyService(eventEmitter)

    private var sourceComponent: SourceComponent? = null

    override val isActive: Boolean
        get() = sourceComponent?.isActive ?: false

    override val loadingState: LoadingState
        get() = sourceComponent?.loadingState ?: LoadingState.Unloaded

    /**
     * Once bound, this is the component's merged config. Before binding or after removal it is the
     * config's own, which may be null.
     */
    override val liveConfig: LiveConfig?
        get() = sourceComponent?.liveConfig ?: config.liveConfig

    /**
     * -1 while unknown.
     */
    override val duration: Double
        get() = sourceComponent?.duration ?: -1.0

    /**
     * A second call replaces the first component.
     */
    override fun bindComponent(sourceComponent: SourceComponent) {
        this.sourceComponent = sourceComponent
    }

    /**
     * After this, every getter falls back to its unbound value.
     */
    override fun onRemoved() {
        sourceComponent = null
    }
}
