/*
 * Robolectric tests drive VideoPlayerController and assert on the MediaPlayer behind it, reached
 * through TracksShadow. The got list collects every callback value in order, so most tests check
 * one combined sequence. player() reads the controller's player field and its mediaPlayer by
 * reflection. idle waits one second of wall time and then runs main-looper tasks due within the
 * given virtual seconds.
 */
package unnamed

import android.content.Intent
import android.media.*
import android.view.*
import android.widget.FrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import java.time.Duration.ofSeconds
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowMediaPlayer.*
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers.*
import ru.dienet.wolfy.tv.appcore.model.App

/**
 * Registered in init as 60 s long with no preparation delay.
 */
const val URI = "http://tv.test/1"

@RunWith(RobolectricTestRunner::class)
class VideoPlayerControllerTest {
    @Implements(MediaPlayer::class)
    class TracksShadow : ShadowMediaPlayer() {
        /**
         * Last index passed to selectTrack, starting at 0.
         */
        var selected = 0

        @Implementation
        fun selectTrack(index: Int) { selected = index }

        @Implementation
        fun getTrackInfo() = arrayOf(1, 2).map {
            callConstructor(MediaPlayer.TrackInfo::class.java, ClassParameter.from(Int::class.java, it),
                ClassParameter.from(MediaFormat::class.java, MediaFormat().apply { setString("language", "l$it") }))
        }.toTypedArray()
    }

    private val context = RuntimeEnvironment.getApplication()
    private val layout = FrameLayout(context)
    private val got = mutableListOf<Any>()
    /**
     * Both callbacks append to got, so state codes and booleans interleave with listener values.
     */
    private val controller = VideoPlayerController(layout, PlayerView(context), SurfaceView(context),
        SurfaceView(context), { got += it }) { got += it }

    init {
        addMediaInfo(DataSource.toDataSource(URI), MediaInfo(60000, 0))
    }

    private fun idle(seconds: Long = 0) {
        Thread.sleep(1000)
        shadowOf(context.mainLooper).idleFor(ofSeconds(seconds))
    }

    private fun player() = shadowOf(getField<MediaPlayer>(getField(controller, "player"), "mediaPlayer")) as TracksShadow

    @Test
    fun startPlaysIntentUri() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent.parseUri(URI, 0)).setup().get()
        idle()
        val root = shadowOf(activity).contentView as ViewGroup
        // Frame layout VISIBLE (0), the player view and both surfaces INVISIBLE (4), shutter GONE
        // (8).
        assertEquals(listOf(0, 4, 4, 4, 8), (0..4).map { root.getChildAt(it).visibility })
        assertSame(activity.application, App.getContext())
    }

    @Test
    fun loadUriPlaysNewestOnFreshPlayerAndReportsStates() = with(controller) {
        selectPlayer("other")
        loadUri(URI)
        setUriListener { got += it }
        setPositionListener { got += it }
        selectPlayer("native")
        val first = player()
        loadUri("$URI/2")
        loadUri(URI)
        idle(1)
        stop()
        loadUri("$URI/2")
        idle()
        loadUri(URI)
        release()
        idle()
        // The 0 and 1000 after state 4 are the per-second position reports during playback.
        assertEquals(listOf(2, 2, URI, 2, false, 4, 0, 1000, true, 1, 2, "$URI/2", 2, true, 1, 2), got)
        // The player taken before the later loads must have ended, so those loads run on a new
        // MediaPlayer.
        assertEquals(State.END, first.state)
    }

    @Test
    fun playbackReachesMediaPlayerListenersAndLayout() = with(controller) {
        setAudioTrackListener { got += it }
        setSubtitleListener { got += it }
        selectPlayer("libvlc")
        loadUri(URI)
        idle()
        val shadow = player()
        setTrack(1)
        // Calls the listener registered on the MediaPlayer directly to deliver the subtitle "Hi".
        getField<MediaPlayer.OnTimedTextListener>(getField(shadow, "player"), "mOnTimedTextListener").onTimedText(null, TimedText("Hi", null))
        pause()
        seekTo(30000)
        setVolume(40)
        setField(shadow, "videoWidth", 1600)
        setField(shadow, "videoHeight", 900)
        // A 1000x1000 screen with a 1600x900 video yields the 562 height under FIT and the 1777
        // width under ZOOM.
        updateVideoLayout(-1, -1, 1000, 1000)
        setAspectRatio("RESIZE_MODE_FIT")
        val fitHeight = layout.getChildAt(0).layoutParams.height
        setAspectRatio("RESIZE_MODE_ZOOM")
        idle()
        // setTrack(1) reaches selectTrack, volume 40 becomes 0.4, and after pause isPlaying is
        // false.
        assertEquals(listOf(2, 2, mapOf(1 to "l2"), false, 4, "Hi", 1, false, 30000L, 0.4f, 562, 1777, "RESIZE_MODE_ZOOM"),
            got + listOf(shadow.selected, isPlaying(), getCurrentPosition(), shadow.leftVolume, fitHeight,
                layout.getChildAt(0).layoutParams.width, getResizeMode()))
    }

    @Test
    fun exoRendererModeDefaultsToTwo() {
        val prefs = context.getSharedPreferences("settings", 0)
        // Without a stored value the mode is 2; a stored 1 under exo_extension_renderer_mode wins.
        assertEquals(2, controller.getExoRendererMode(prefs))
        prefs.edit().putInt("exo_extension_renderer_mode", 1).commit()
        assertEquals(1, controller.getExoRendererMode(prefs))
    }

    @Test
    fun decoderNamesByPlayerType() {
        for (name in listOf("a", "enc", "b"))
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(name == "enc").build())
        // Encoders drop out of the native list, libvlc gets its fixed names, and an unknown type
        // gives none; results are compared as text.
        assertEquals("""["a","b"] ["mediacodec_ndk","mediacodec_jni","avcodec"] []""",
            listOf("native", "libvlc", "x").joinToString(" ") { "${controller.getDecoderNames(it)}" })
    }
}
