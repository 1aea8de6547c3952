/*
 * Shows a WebRTC video track in Compose through an Android view, scaled to the stream's aspect
 * ratio and centred. The factory creates a VideoTextureView and adds it as a sink of the track.
 * The view reports its aspect ratio into a float state, and that state drives the aspectFit
 * layout. On each update, `playing` selects between disableFpsReduction and pauseVideo. On
 * release, the sink is removed first and then the renderer is released.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.viewinterop.AndroidView
import com.shepeliev.webrtckmp.VideoTrack
import kotlin.math.roundToInt

/**
 * Used until the view reports a ratio, and again for each new track, because the state is keyed to
 * the track.
 */
private const val DEFAULT_VIDEO_ASPECT_RATIO = 16f / 9f

@Composable
fun NativeWebRtcVideo(
    videoTrack: VideoTrack,
    onFirstFrame: () -> Unit,
    playing: Boolean,
    modifier: Modifier,
) {
    // The factory lambda runs once per view, so reading this state lets it call the latest
    // onFirstFrame rather than the one captured at creation.
    val updatedFirstFrame = rememberUpdatedState(onFirstFrame)
    // Keyed on videoTrack so that a new track starts from 16:9 instead of the previous stream's
    // ratio.
    val aspectRatio = remember(videoTrack) { mutableFloatStateOf(DEFAULT_VIDEO_ASPECT_RATIO) }

    // A changed track disposes the old AndroidView, running onRelease, and builds a fresh view,
    // because factory alone would never attach the new track.
    key(videoTrack) {
        AndroidView(
            modifier = modifier
                .background(Color.Black)
                .aspectFit(aspectRatio.floatValue),
            factory = { context ->
                VideoTextureView(
                    context = context,
                    onAspectRatio = { ratio -> aspectRatio.floatValue = ratio },
                    onFirstFrame = { updatedFirstFrame.value() },
                ).also { view ->
                    videoTrack.addSink(view)
                }
            },
            update = { view ->
                if (playing) view.renderer.disableFpsReduction() else view.renderer.pauseVideo()
            },
            onRelease = { view ->
                videoTrack.removeSink(view)
                view.renderer.release()
            },
        )
    }
}

// Fits the content into the bounded container keeping the aspect ratio and centers it.
private fun Modifier.aspectFit(aspectRatio: Float): Modifier = layout { measurable, constraints ->
    if (!constraints.hasBoundedWidth || !constraints.hasBoundedHeight) {
        // Without both bounds there is nothing to fit into, so the content is measured as given
        // and placed at the origin.
        val placeable = measurable.measure(constraints)
        layout(placeable.width, placeable.height) {
            placeable.placeRelative(0, 0)
        }
    } else {
        val containerWidth = constraints.maxWidth
        val containerHeight = constraints.maxHeight
        // Example: a 1080x1920 container with ratio 16/9 (about 1.78, above 0.5625) gives width
        // 1080 and height 608, placed at y (1920-608)/2 = 656.
        val (width, height) = if (aspectRatio >= containerWidth.toFloat() / containerHeight.toFloat()) {
            containerWidth to (containerWidth / aspectRatio).roundToInt()
        } else {
            (containerHeight * aspectRatio).roundToInt() to containerHeight
        }
        // coerceAtLeast(1) keeps the fixed size from reaching zero for extreme ratios or tiny
        // containers.
        val placeable = measurable.measure(
            Constraints.fixed(
                width = width.coerceAtLeast(1),
                height = height.coerceAtLeast(1),
            )
        )
        // Reports the full container size, so the black background, which sits earlier in the
        // chain, fills the bars around the video.
        layout(containerWidth, containerHeight) {
            placeable.placeRelative(
                x = (containerWidth - placeable.width) / 2,
                y = (containerHeight - placeable.height) / 2,
            )
        }
    }
}

/**
 * Does no setup and returns Unit.
 */
fun ensureWebRtcConfigured() = Unit
