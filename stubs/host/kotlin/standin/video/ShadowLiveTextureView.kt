/*
 * Robolectric shadow standing in for the hardware-composited TextureView, which Robolectric doesn't
 * run (it draws no texture layers): once the view has a size it creates its SurfaceTexture and reports
 * it available, later sizes as changed, and every frame a producer posts to that texture as updated,
 * as the real view does after composing the new frame. Used with the WebRTC stand-in, whose renderer
 * posts each frame it draws. Tests enable it with @Config(shadows = [ShadowLiveTextureView::class]).
 */
package standin.video

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTextureView

@Implements(TextureView::class)
class ShadowLiveTextureView : ShadowTextureView() {
    @RealObject
    private lateinit var view: TextureView
    private var surface: SurfaceTexture? = null

    @Implementation
    protected fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        val listener = view.surfaceTextureListener ?: return
        val current = surface
        if (current != null) {
            listener.onSurfaceTextureSizeChanged(current, width, height)
            return
        }
        if (width <= 0 || height <= 0) return
        val created = SurfaceTexture(false)
        surface = created
        created.setOnFrameAvailableListener({ texture -> view.surfaceTextureListener?.onSurfaceTextureUpdated(texture) }, Handler(Looper.getMainLooper()))
        listener.onSurfaceTextureAvailable(created, width, height)
    }
}
