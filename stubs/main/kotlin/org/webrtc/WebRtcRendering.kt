/*
 * Stand-in for the rendering part of the native WebRTC engine (org.webrtc, shipped as native code for
 * Android devices only): EglBase, EglRenderer, GlRectDrawer, VideoFrame and VideoSink, with only the
 * members VideoTextureView and NativeWebRtcVideo use. The renderer "draws" each frame it is handed onto
 * its SurfaceTexture by signalling a new frame there, as the native producer does, so the TextureView
 * that owns the texture reports it.
 */
package org.webrtc

import android.graphics.SurfaceTexture
import java.lang.ref.WeakReference

interface EglBase {
    val eglBaseContext: Context

    interface Context

    companion object {
        @JvmField
        val CONFIG_PLAIN: IntArray = intArrayOf(0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3038)
    }
}

/** A decoded frame; only its displayed size is used. */
class VideoFrame(val rotatedWidth: Int, val rotatedHeight: Int)

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

class GlRectDrawer

class EglRenderer(name: String) : VideoSink {
    private var context: EglBase.Context? = null
    private var surface: SurfaceTexture? = null
    private var paused = false
    private var layoutAspectRatio = 0f

    @Synchronized
    fun init(sharedContext: EglBase.Context?, configAttributes: IntArray, drawer: GlRectDrawer) {
        context = sharedContext
    }

    @Synchronized
    fun createEglSurface(surfaceTexture: SurfaceTexture) {
        surface = surfaceTexture
    }

    fun releaseEglSurface(completionCallback: Runnable) {
        synchronized(this) { surface = null }
        completionCallback.run()
    }

    @Synchronized
    fun setLayoutAspectRatio(layoutAspectRatio: Float) {
        this.layoutAspectRatio = layoutAspectRatio
    }

    @Synchronized
    fun disableFpsReduction() {
        paused = false
    }

    @Synchronized
    fun pauseVideo() {
        paused = true
    }

    @Synchronized
    fun release() {
        context = null
        surface = null
    }

    override fun onFrame(frame: VideoFrame) {
        val target = synchronized(this) { surface?.takeIf { context != null && !paused } } ?: return
        // The native producer's eglSwapBuffers ends in SurfaceTexture.postEventFromNative, which tells the
        // texture's owner that a new frame is available.
        postEventFromNative.invoke(null, WeakReference(target))
    }

    private companion object {
        val postEventFromNative = SurfaceTexture::class.java
            .getDeclaredMethod("postEventFromNative", WeakReference::class.java)
            .apply { isAccessible = true }
    }
}
