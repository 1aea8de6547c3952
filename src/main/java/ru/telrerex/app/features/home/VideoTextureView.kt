/*
 * Receives WebRTC frames through onFrame, reports aspect ratio changes to the UI and hands every
 * frame to the renderer. The renderer draws only after the texture callbacks give it an EGL
 * surface, and it drops that surface when the texture is destroyed. onSurfaceTextureUpdated
 * reports the first shown frame just once.
 */
package ru.telrerex.app.features.home

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView
import com.shepeliev.webrtckmp.WebRtc
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * TextureView-приёмник кадров WebRTC с собственным EglRenderer на общем корневом EGL-контексте.
 */
internal class VideoTextureView(
    context: Context,
    private val onAspectRatio: (Float) -> Unit,
    private val onFirstFrame: () -> Unit
) : TextureView(context), TextureView.SurfaceTextureListener, VideoSink {
    val renderer = EglRenderer("LiveVideo")
    private var aspectRatio = 0f
    private var firstFrame = true
    init {
        // The renderer is initialised before the listener is set, so surface callbacks never reach
        // an uninitialised renderer.
        renderer.init(WebRtc.rootEglBase.eglBaseContext, EglBase.CONFIG_PLAIN, GlRectDrawer())
        surfaceTextureListener = this
    }

    override fun onFrame(frame: VideoFrame) {
        // Zero height is skipped to avoid dividing by it, and a ratio is reported only on change.
        // For example, 1280x720 frames report about 1.78 once.
        if (frame.rotatedHeight > 0) {
            val ratio = frame.rotatedWidth.toFloat() / frame.rotatedHeight
            if (ratio != aspectRatio) {
                aspectRatio = ratio
                // post runs the callback on the view's UI thread rather than the thread delivering
                // frames.
                post { onAspectRatio(ratio) }
            }
        }
        renderer.onFrame(frame)
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        renderer.createEglSurface(surface)
        // The size handler is reused so the layout ratio is also set when the surface first
        // appears.
        onSurfaceTextureSizeChanged(surface, width, height)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        if (height > 0) renderer.setLayoutAspectRatio(width.toFloat() / height)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        renderer.releaseEglSurface { surface.release() }
        // Returning false means the view does not release the texture itself; the release callback
        // above does it after the EGL surface is gone.
        return false
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        if (firstFrame) {
            firstFrame = false
            onFirstFrame()
        }
    }
}
