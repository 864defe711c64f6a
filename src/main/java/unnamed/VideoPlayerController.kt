/*
 * Keeps at most one VideoPlayer and forwards the caller's listeners and playback calls to it.
 * Every call that goes through player does nothing when none exists, so selectPlayer has to run
 * first. For a NativeVideoPlayer, loadUri is debounced: scheduleLoad queues the URI and starts a
 * 500 ms Timer. The timer posts loadPending to the main looper, which takes the newest URI,
 * recreates the player through switchPlayer, then loads and plays it. innerStateListener wraps the
 * external state listener and toggles the shutter before passing each state on.
 */
package unnamed

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.LinkedBlockingDeque
import org.json.JSONArray
import ru.dienet.wolfy.tv.appcore.model.App
import ru.dienet.wolfy.tv.appcore.video.PlayerListeners

class VideoPlayerController(
    private val surfaceFrameLayout: FrameLayout,
    private val exoPlayerView: PlayerView,
    private val surfaceView: SurfaceView,
    private val subtitleSurfaceView: SurfaceView,
    private val videoPlayerStateListener: VideoPlayer.PlayerStateListener,
    private val shutterVisibilityChangeListener: (Boolean) -> Unit
) {

    private var player: VideoPlayer? = null
    private var uriListener: PlayerListeners.UriListener? = null
    private var positionListener: PlayerListeners.PositionListener? = null
    private var subtitleListener: PlayerListeners.SubtitleListener? = null
    private var audioTrackListener: PlayerListeners.OnAudioTrackInfoListener? = null
    private var loadTimer: Timer? = null
    /**
     * Only the last entry is ever loaded; the deque is cleared in loadPending and in release.
     */
    private val pendingUris = LinkedBlockingDeque<String>()
    private val defaultResizeMode = "RESIZE_MODE_FILL"

    /**
     * Queuing A and then B within 500 ms loads only B. If last throws, the error is logged, uri
     * stays null and nothing is loaded, but the timer is still cancelled.
     */
    private fun loadPending() {
        var uri: String? = null
        if (pendingUris.size > 0) try {
            uri = pendingUris.last
            pendingUris.clear()
        } catch (e: Exception) {
            Logger.log(e)
        }
        if (uri != null) {
            // Each debounced load starts on a freshly created player, and selectPlayer attaches
            // the listeners to it again.
            switchPlayer()
            player?.loadUri(uri)
            play()
        }
        loadTimer?.cancel()
        loadTimer = null
    }

    /**
     * Given to every player at creation, and also called directly by scheduleLoad.
     */
    private val innerStateListener: VideoPlayer.PlayerStateListener =
        object : VideoPlayer.PlayerStateListener {
            override fun onStateChanged(state: Int) {
                when (state) {
                    // State 1 shows the shutter.
                    1 -> {
                        shutterVisibilityChangeListener(true)
                    }
                    // State 4 hides the shutter and installs a new seek callback, which passes the
                    // Long position on as an Int.
                    4 -> {
                        shutterVisibilityChangeListener(false)
                        player?.setSeekCallback { position ->
                            positionListener?.onPositionChanged(position.toInt())
                        }
                    }
                }
                // Every state, handled or not, reaches the external listener after the shutter
                // change.
                videoPlayerStateListener.onStateChanged(state)
            }
        }

    fun setAudioTrackListener(l: PlayerListeners.OnAudioTrackInfoListener?) {
        audioTrackListener = l
    }

    fun setUriListener(l: PlayerListeners.UriListener?) {
        uriListener = l
    }

    fun setPositionListener(l: PlayerListeners.PositionListener?) {
        positionListener = l
    }

    fun setSubtitleListener(l: PlayerListeners.SubtitleListener?) {
        subtitleListener = l
    }

    /**
     * Each of the four recognised type strings creates a NativeVideoPlayer. An unrecognised string
     * leaves the current player unchanged, but still reattaches the listeners below.
     */
    fun selectPlayer(playerType: String) {
        Log.i("Selected player:", playerType)
        PreferenceManager.getDefaultSharedPreferences(
                App.getContext()
        )
        when (playerType) {
            "native", "libvlc_mediacodec", "libvlc", "exoplayer" -> {
                // The existing player is released before a new one is created, so only one player
                // uses the frame layout at a time.
                if (player != null) {
                    player?.release()
                    player = null
                }
                surfaceFrameLayout.visibility = View.VISIBLE
                exoPlayerView.visibility = View.INVISIBLE
                surfaceView.visibility = View.INVISIBLE
                subtitleSurfaceView.visibility = View.INVISIBLE
                if (player == null) {
                    player = NativeVideoPlayer(surfaceFrameLayout, innerStateListener)
                }
            }
        }

        // The lambda reads uriListener each time it fires, so a later setUriListener still takes
        // effect. The audio and subtitle listeners are passed as they are now and need another
        // selectPlayer to change.
        player?.setUriCallback { uri ->
            uriListener?.onUriChanged(uri)
        }
        player?.setOnAudioTrackInfoListener(audioTrackListener)
        player?.setSubtitleListener(subtitleListener)
    }

    /**
     * Only the screen size reaches the player's own layout; the percentages only decide the resize
     * mode.
     */
    fun updateVideoLayout(videoWidthPercent: Int, videoHeightPercent: Int, screenWidth: Int, screenHeight: Int) {
        if (player is NativeVideoPlayer) {
            (player as NativeVideoPlayer).updateLayout(screenWidth, screenHeight)
        }
        if (player is VlcVideoPlayer) {
            (player as VlcVideoPlayer).updateLayout(screenWidth, screenHeight)
        }
        val current = player ?: return
        // The default mode is used only when both percentages are negative.
        val mode = if (videoHeightPercent >= 0 || videoWidthPercent >= 0) "RESIZE_MODE_FILL" else defaultResizeMode
        current.setAspectRatio(mode)
    }

    /**
     * Other player types load at once and play, with no debounce.
     */
    fun loadUri(uriString: String) {
        if (player is NativeVideoPlayer)
            scheduleLoad(uriString)
        else {
            player?.loadUri(uriString)
            play()
        }
    }

    fun setAspectRatio(aspectRatioMode: String) {
        player?.setAspectRatio(aspectRatioMode)
    }

    fun pause() {
        player?.pause()
    }

    fun reset() {

    }

    fun isPlaying(): Boolean {
        return player?.isPlaying() ?: false
    }

    fun stop() {
       player?.stop()
    }

    fun getCurrentPosition(): Long {
        // Returns 0 when there is no player.
        return player?.getCurrentPosition() ?: 0
    }

    fun play() {
        player?.play()
    }

    fun release() {
        pendingUris.clear()
        player?.release()
    }

    // Releases the current player and selects a fresh one of the same type.
    fun switchPlayer() {
        // Does nothing when no player exists.
        val oldPlayer = player ?: return
        // Maps the instance back to a type string that selectPlayer accepts.
        val playerType = when (oldPlayer) {
            is NativeVideoPlayer -> "native"
            is VlcVideoPlayer -> if (oldPlayer.isMediaCodec) "libvlc_mediacodec" else "libvlc"
            else -> "exoplayer"
        }
        oldPlayer.release()
        player = null
        selectPlayer(playerType)
    }

    fun seekTo(seek: Long) {
        player?.seekTo(seek)
    }

    fun setVolume(value: Int) {
        player?.setVolume(value)
    }

    fun setTrack(index: Int) {
        player?.setTrack(index)
    }

    fun getResizeMode(): String {
        return player?.getResizeMode() ?: defaultResizeMode
    }

    // Debounces URI changes: only the last URI queued within 500 ms is loaded.
    private fun scheduleLoad(uri: String) {
        loadTimer?.let {
            it.cancel()
            it.purge()
        }
        // Listeners get state 2 right away, before the delayed load happens.
        innerStateListener.onStateChanged(2)
        pendingUris.addLast(uri)
        // A new Timer is needed because a cancelled Timer can't schedule again.
        loadTimer = Timer()
        loadTimer?.schedule(
            object : TimerTask() {
                override fun run() {
                    // The task runs on the timer thread, so it posts to the main looper to keep
                    // player and view calls on the main thread.
                    Handler(Looper.getMainLooper()).post { loadPending() }
                }
            },
            500
        )
    }

    fun getExoRendererMode(sharedPrefs: SharedPreferences): Int {
        // Returns 2 when the key has never been stored.
        return sharedPrefs.getInt("exo_extension_renderer_mode", 2)
    }

    /**
     * An unknown player type gives an empty JSONArray.
     */
    fun getDecoderNames(playerType: String): JSONArray {
        val jsonArray = JSONArray()
        when (playerType) {
            "libvlc", "libvlc_mediacodec" -> VlcVideoPlayer.Decoders.getDecoderNames()
            "exoplayer" -> ExoPlayerDecoders.Decoders.getDecoderNames()
            "native" -> NativeVideoPlayer.Decoders.getDecoderNames()
            else -> emptyArray()
        }.forEach {
            jsonArray.put(it)
        }
        return jsonArray
    }
}
