/*
 * Builds a full-screen stack of views, hands them to a VideoPlayerController, selects the native
 * player and loads the URI the activity was started with, if there is one. Children are added in
 * order, so the black shutter is drawn above the others and is shown or hidden through the
 * controller's boolean callback. The controller is released in onDestroy.
 */
package unnamed

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.*
import android.widget.FrameLayout
import com.google.android.exoplayer2.ui.PlayerView

class MainActivity : Activity() {
    private lateinit var controller: VideoPlayerController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val surfaceFrameLayout = FrameLayout(this)
        val playerView = PlayerView(this)
        val surfaceView = SurfaceView(this)
        val subtitleSurfaceView = SurfaceView(this)
        val shutter = View(this).apply { setBackgroundColor(Color.BLACK) }
        setContentView(FrameLayout(this).apply {
            listOf(surfaceFrameLayout, playerView, surfaceView, subtitleSurfaceView, shutter).forEach { addView(it) }
        })
        // The empty callback discards its events; the trailing one gets a boolean and shows the
        // shutter when true, otherwise sets it to GONE.
        controller = VideoPlayerController(surfaceFrameLayout, playerView, surfaceView, subtitleSurfaceView,
            {}) { shutter.visibility = if (it) View.VISIBLE else View.GONE }
        controller.selectPlayer("native")
        intent.data?.let { controller.loadUri("$it") }
    }

    override fun onDestroy() {
        controller.release()
        super.onDestroy()
    }
}
