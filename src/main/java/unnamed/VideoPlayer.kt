/*
 * Common contract for players: callbacks for URI, position, audio tracks and subtitles, transport
 * controls, volume, track choice and resize mode.
 */
package unnamed

import ru.dienet.wolfy.tv.appcore.video.PlayerListeners.*

interface VideoPlayer {
    // 1 stopped, ended or failed; 2 loading; 4 playing.
    fun interface PlayerStateListener { fun onStateChanged(state: Int) }

    fun setSeekCallback(callback: (Long) -> Unit)
    fun setUriCallback(callback: (String) -> Unit)
    fun setOnAudioTrackInfoListener(l: OnAudioTrackInfoListener?)
    fun setSubtitleListener(l: SubtitleListener?)
    fun loadUri(uri: String)
    fun play()
    fun pause()
    fun stop()
    fun release()
    fun isPlaying(): Boolean
    fun getCurrentPosition(): Long
    fun seekTo(seek: Long)
    fun setVolume(value: Int)
    fun setTrack(index: Int)
    // The native player knows the RESIZE_MODE_* names and keeps the screen size for any other.
    fun setAspectRatio(mode: String)
    fun getResizeMode(): String
}
