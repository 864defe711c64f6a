/*
 * Groups single-method callbacks for URI changes, playback position, subtitle text and audio track
 * maps, each usable as a lambda.
 */
package ru.dienet.wolfy.tv.appcore.video

interface PlayerListeners {
    fun interface UriListener { fun onUriChanged(uri: String) }
    fun interface PositionListener { fun onPositionChanged(position: Int) }
    fun interface SubtitleListener { fun onSubtitle(text: String) }
    fun interface OnAudioTrackInfoListener { fun onAudioTrackInfo(tracks: Map<Int, String>) }
}
