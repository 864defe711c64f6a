/*
 * Plays a URI through android.media.MediaPlayer onto a SurfaceView it adds to the given frame
 * layout, and reports state codes 1, 2 and 4 to the listener. loadUri sets the data source and
 * prepares asynchronously; the prepared listener publishes the audio tracks and starts playback.
 * While state 4 holds, a main-looper runnable pushes the position to the seek callback each
 * second. applyLayout sizes the surface from the video size, the screen size and the resize mode.
 * After release the instance cannot be used.
 */
package unnamed

import android.media.*
import android.net.Uri
import android.os.*
import android.view.*
import android.widget.FrameLayout
import ru.dienet.wolfy.tv.appcore.video.PlayerListeners.*

class NativeVideoPlayer(
    private val surfaceFrameLayout: FrameLayout,
    private val stateListener: VideoPlayer.PlayerStateListener
) : VideoPlayer {

    private val mediaPlayer = MediaPlayer()
    private val surfaceView = SurfaceView(surfaceFrameLayout.context)
    private val handler = Handler(Looper.getMainLooper())
    private var uriCallback: (String) -> Unit = {}
    private var seekCallback: (Long) -> Unit = {}
    private var audioTrackListener: OnAudioTrackInfoListener? = null
    private var subtitleListener: SubtitleListener? = null
    // Becomes true once a prepare completes; play does nothing before that.
    private var prepared = false
    private var resizeMode = "RESIZE_MODE_FILL"
    // Stays -1 until updateLayout; with a non-positive width applyLayout skips scaling and passes
    // these straight into the layout params, where -1 means MATCH_PARENT.
    private var screenWidth = -1
    private var screenHeight = -1
    // Reschedules itself every 1000 ms on the main looper until report or pause removes it.
    private val positionUpdate: Runnable = Runnable {
        seekCallback(getCurrentPosition())
        handler.postDelayed(positionUpdate, 1000)
    }

    init {
        surfaceFrameLayout.addView(surfaceView)
        applyLayout()
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            // The display is attached only once the surface exists.
            override fun surfaceCreated(holder: SurfaceHolder) = mediaPlayer.setDisplay(holder)
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) {}
        })
        mediaPlayer.setOnPreparedListener { mp ->
            prepared = true
            // Keys index the full track list, matching what setTrack expects: tracks of type video
            // then audio "l2" give {1 to "l2"}.
            audioTrackListener?.onAudioTrackInfo(mp.trackInfo.withIndex()
                .filter { it.value.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO }
                .associate { it.index to it.value.language })
            play()
        }
        mediaPlayer.setOnCompletionListener { report(1) }
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener.
        mediaPlayer.setOnErrorListener { _, what, _ -> Logger.log(Exception("MediaPlayer error $what")); report(1); true }
        mediaPlayer.setOnTimedTextListener { _, text -> subtitleListener?.onSubtitle(text?.text ?: "") }
        mediaPlayer.setOnVideoSizeChangedListener { _, _, _ -> applyLayout() }
    }

    // Cancels any pending position update, restarts it at once only for state 4, then notifies the
    // listener.
    private fun report(state: Int) {
        handler.removeCallbacks(positionUpdate)
        if (state == 4) handler.post(positionUpdate)
        stateListener.onStateChanged(state)
    }

    override fun setSeekCallback(callback: (Long) -> Unit) { seekCallback = callback }
    override fun setUriCallback(callback: (String) -> Unit) { uriCallback = callback }
    override fun setOnAudioTrackInfoListener(l: OnAudioTrackInfoListener?) { audioTrackListener = l }
    override fun setSubtitleListener(l: SubtitleListener?) { subtitleListener = l }

    override fun loadUri(uri: String) {
        // The URI and the loading state go out before the data source is set, so listeners hear of
        // the URI even when loading fails.
        uriCallback(uri)
        report(2)
        try {
            mediaPlayer.setDataSource(surfaceFrameLayout.context, Uri.parse(uri))
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            Logger.log(e)
            report(1)
        }
    }

    override fun play() {
        if (prepared) {
            mediaPlayer.start()
            report(4)
        }
    }

    override fun pause() {
        // Stops position updates but reports no state change.
        mediaPlayer.pause()
        handler.removeCallbacks(positionUpdate)
    }

    override fun stop() {
        mediaPlayer.stop()
        report(1)
    }

    override fun release() {
        handler.removeCallbacks(positionUpdate)
        surfaceFrameLayout.removeView(surfaceView)
        mediaPlayer.release()
    }

    override fun isPlaying() = mediaPlayer.isPlaying
    override fun getCurrentPosition() = mediaPlayer.currentPosition.toLong()
    override fun seekTo(seek: Long) = mediaPlayer.seekTo(seek.toInt())
    // Takes a percentage: 40 becomes 0.4 on both channels.
    override fun setVolume(value: Int) = mediaPlayer.setVolume(value / 100f, value / 100f)
    override fun setTrack(index: Int) = mediaPlayer.selectTrack(index)

    fun updateLayout(screenWidth: Int, screenHeight: Int) {
        this.screenWidth = screenWidth
        this.screenHeight = screenHeight
        applyLayout()
    }

    override fun setAspectRatio(mode: String) {
        resizeMode = mode
        applyLayout()
    }

    override fun getResizeMode() = resizeMode

    private fun applyLayout() {
        val vw = mediaPlayer.videoWidth
        val vh = mediaPlayer.videoHeight
        var w = screenWidth
        var h = screenHeight
        // Compares aspect ratios by cross-multiplying: a 1000x1000 screen and a 1600x900 video
        // give 900000 > 1600000, false.
        val screenWider = w * vh > h * vw
        // Scales only once the video size and a positive screen width are known; other modes such
        // as RESIZE_MODE_FILL keep the screen size.
        if (vw > 0 && vh > 0 && w > 0) when (resizeMode) {
            "RESIZE_MODE_FIT" -> if (screenWider) w = h * vw / vh else h = w * vh / vw
            "RESIZE_MODE_FIXED_WIDTH" -> h = w * vh / vw
            "RESIZE_MODE_FIXED_HEIGHT" -> w = h * vw / vh
            "RESIZE_MODE_ZOOM" -> if (screenWider) h = w * vh / vw else w = h * vw / vh
        }
        surfaceView.layoutParams = FrameLayout.LayoutParams(w, h, Gravity.CENTER)
    }

    object Decoders {
        /**
         * Names of all platform codecs that are not encoders.
         */
        fun getDecoderNames() =
            MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.filter { !it.isEncoder }.map { it.name }.toTypedArray()
    }
}
