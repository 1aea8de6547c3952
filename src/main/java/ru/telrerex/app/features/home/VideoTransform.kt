/*
 * Holds zoom and pan for video and keeps them in bounds. gesture applies a pinch around its
 * centroid, then constrained clamps the offset so the scaled content still covers the viewport.
 * The rotation helpers lay content out turned by quarter turns.
 */
package ru.telrerex.app.features.home

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize

data class VideoTransform(
    val scale: Float = 1f,
    val translation: Offset = Offset.Zero
) {
    fun gesture(viewport: IntSize, centroid: Offset, pan: Offset, zoom: Float): VideoTransform {
        // Scale stays within 1..5, and appliedZoom is the factor actually used. For example, scale
        // 4 with zoom 2 is capped at 5, so appliedZoom is 1.25.
        val targetScale = (scale * zoom).coerceIn(1f, 5f)
        val appliedZoom = targetScale / scale
        val center = Offset(viewport.width / 2f, viewport.height / 2f)
        val relativeCentroid = centroid - center
        // Keeps the point under the centroid, measured from the viewport centre, fixed while
        // scaling, then adds the pan.
        val newTranslation = (translation - relativeCentroid) * appliedZoom + relativeCentroid + pan
        return copy(scale = targetScale, translation = newTranslation).constrained(viewport)
    }

    fun constrained(viewport: IntSize): VideoTransform {
        // At scale 1 or with an unmeasured viewport there is no room to pan, so the offset resets.
        if (scale <= 1f || viewport.width <= 0 || viewport.height <= 0) {
            return copy(translation = Offset.Zero)
        }
        // The limit is half the overflow: width 1000 at scale 2 allows x from -500 to 500.
        val maxX = viewport.width * (scale - 1f) / 2f
        val maxY = viewport.height * (scale - 1f) / 2f
        return copy(
            translation = Offset(
                x = translation.x.coerceIn(-maxX, maxX),
                y = translation.y.coerceIn(-maxY, maxY)
            )
        )
    }
}

/** Размер видео с учётом поворота: при нечётном числе четвертей ширина и высота меняются местами. */
fun rotatedVideoSize(viewport: IntSize, quarterTurns: Int): IntSize =
    if (quarterTurns % 2 == 0) viewport else IntSize(viewport.height, viewport.width)

/** Измеряет содержимое в повёрнутом размере, центрирует его и поворачивает на quarterTurns * 90°. */
fun Modifier.rotatedVideo(quarterTurns: Int): Modifier = layout { measurable, constraints ->
    val viewport = IntSize(constraints.maxWidth, constraints.maxHeight)
    // Odd turns swap the sides, so after rotation the content fills the viewport.
    val videoSize = rotatedVideoSize(viewport, quarterTurns)
    val placeable = measurable.measure(Constraints.fixed(videoSize.width, videoSize.height))
    layout(viewport.width, viewport.height) {
        // When the swapped size is larger, the offsets go negative; rotation around the layer
        // centre then brings the content back over the viewport.
        placeable.placeWithLayer(
            (viewport.width - placeable.width) / 2,
            (viewport.height - placeable.height) / 2
        ) {
            rotationZ = quarterTurns * 90f
        }
    }
}
