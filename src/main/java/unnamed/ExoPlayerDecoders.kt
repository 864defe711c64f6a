package unnamed

// ExoPlayer decodes through the same platform decoders.
object ExoPlayerDecoders {
    val Decoders = NativeVideoPlayer.Decoders
}
