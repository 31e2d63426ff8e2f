/*
 * Groups video metadata, optional network config, speed, optional decoder type, render mode, audio
 * index and two flags into one Serializable value, so playback state can be handed on as a single
 * object.
 */
package tv.renlera.fxconverter.view

import java.io.Serializable
import tv.renlera.fxconverter.ad.DecoderType
import tv.renlera.fxconverter.model.NetworkConfig
import tv.renlera.fxconverter.model.VideoMetadata
import tv.renlera.medialibrary.FFSurfaceView

data class PipBundle(val videoMetadata: VideoMetadata,
                     val networkConfig: NetworkConfig?,
                     val speed: Float,
                     val decoderType: DecoderType?,
                     val playBeginning: Boolean,
                     val renderMode: FFSurfaceView.RenderMode,
                     val audioIndex: Int,
                     val toFullMode: Boolean): Serializable
