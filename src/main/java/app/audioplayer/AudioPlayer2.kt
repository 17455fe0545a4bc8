package app.audioplayer

import android.content.Context

/**
 * A player as the plug-in keeps it, by the id it answers to Flutter.
 */
interface AudioPlayer2 {
    val id: Int

    fun isLooping(): Boolean

    fun play()

    fun pause()

    fun stop()

    fun release()

    fun setDataSource(context: Context, source: String, type: SourceType)

    fun setVisualizerEnabled(enabled: Boolean)

    /**
     * [consumer] runs once the seek is done.
     */
    fun seekTo(position: Long, consumer: () -> Unit)

    fun setRepeatMode(mode: Boolean)

    fun getCurrentPosition(): Int
}
