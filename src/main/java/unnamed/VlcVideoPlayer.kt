package unnamed

// Stand-in for the libVLC player, with its decoder names only.
interface VlcVideoPlayer : VideoPlayer {
    val isMediaCodec: Boolean

    fun updateLayout(screenWidth: Int, screenHeight: Int)

    object Decoders {
        fun getDecoderNames() = arrayOf("mediacodec_ndk", "mediacodec_jni", "avcodec")
    }
}
