/*
 * Plays one audio source through ExoPlayer and reports state changes, the prepared duration,
 * spectrum frames and playback errors as map events on a Flutter EventChannel owned by this
 * instance. Decoded audio passes through an FftAudioProcessor placed in the audio sink by a custom
 * renderer factory, and each FFT result is reduced to levels in a shared byte buffer. A
 * main-thread Runnable sends that buffer every 100 ms while playing with the visualizer on. A
 * local state machine gates play, pause and stop: setDataSource must come first, and ExoPlayer's
 * ready callback moves the player to PREPARED and runs any play() requested too early.
 */
package app.audioplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.audioplayer.PlayerState.*
import app.audioplayer.SourceType.*
import app.spectrum.SpectrumAnalyzer
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import io.flutter.plugin.common.EventChannel
import unnamed.FftAudioProcessor
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * channelBuilder receives this instance's id, so each player gets its own channel and its events
 * never mix with another player's.
 */
class AudioPlayer(
    context: Context,
    channelBuilder: (Int) -> EventChannel
) : AudioPlayer2 {
    public companion object {
        /**
         * Shared by all instances, so ids start at 0 and never repeat within a process, even when
         * players are built on several threads.
         */
        private val nextId = AtomicInteger(0)
    }

    override val id: Int = nextId.getAndIncrement()

    private var visualizerEnabled: Boolean = false
    /**
     * Set when play() arrives before the player is ready; the ready callback plays and clears it.
     */
    private var startPending: Boolean = false

    private val eventSink: EventBuffer = EventBuffer()
    private val channel: EventChannel

    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Written by the FFT callback and read by the poller, so it holds only the latest levels, with
     * no queue of frames.
     */
    private val fftBuffer = ByteArray(16)

    private val spectrumPoller = object : Runnable {
        override fun run() {
            if (isPlaying()) {
                sendSpectrum(fftBuffer)
            }
            // Reposts itself even while not playing, so the loop ends only when
            // stopSpectrumPolling or release removes it.
            handler.postDelayed(this, 100)
        }
    }

    private val spectrumProcessor by lazy(LazyThreadSafetyMode.NONE) {
        SpectrumAnalyzer()
    }
    /**
     * Must be initialized before init, because building ExoPlayer there calls the renderer
     * factory, which puts this processor into the audio sink.
     */
    private val spectrumAnalyzer: FftAudioProcessor = FftAudioProcessor()

    private val rendererFactory by lazy(LazyThreadSafetyMode.NONE) {
        AudioRenderersFactory(context)
    }
    private val player: ExoPlayer

    private var state: PlayerState = IDLE
    private fun setState(value: PlayerState) {
        // Repeating the same state sends no event, so listeners see each change once.
        if (state != value) {
            state = value
            sendStateChanged(value)
        }
    }

    init {
        channel = channelBuilder(id).also {
            it.setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) = eventSink.setSink(events)
                override fun onCancel(arguments: Any?) = eventSink.setSink(null)
            })
        }
        spectrumAnalyzer.setListener(object : FftAudioProcessor.FftListener {
            override fun onFftAvailable(
                sampleRateHz: Int,
                channelCount: Int,
                fft: FloatArray
            ) {
                // The levels overwrite fftBuffer from index 0, and the poller sends whatever the
                // latest frame left there.
                spectrumProcessor.computeLevels(fft).copyInto(fftBuffer)
            }
        })
        player = ExoPlayer.Builder(context, rendererFactory).build().apply {
            // Because playWhenReady is false, prepare() alone never starts sound; only play()
            // does.
            playWhenReady = false
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    super.onPlaybackStateChanged(playbackState)

                    // playback states: 1 idle, 3 ready, 4 ended
                    when (playbackState) {
                        1 -> setState(IDLE)
                        3 -> {
                            setState(PREPARED)
                            // Runs each time the player becomes ready, so PREPARED and the
                            // prepared event can be sent more than once.
                            sendPrepared(this@apply.duration)

                            if (startPending) {
                                this@AudioPlayer.play()
                                startPending = false
                            }
                        }
                        4 -> {
                            setState(COMPLETED)
                            // Rewinds on completion so a later play() begins from the start.
                            // Not ready to play, or the rewind would start it over at once.
                            this@apply.pause()
                            this@apply.seekTo(0L)
                            stopSpectrumPolling()
                        }
                    }
                }
            })
            addAnalyticsListener(object : AnalyticsListener {
                override fun onPlayerError(
                    eventTime: AnalyticsListener.EventTime,
                    error: PlaybackException
                ) {
                    super.onPlayerError(eventTime, error)

                    // Only reports the error; the local state is left unchanged.
                    eventSink.error("1005", "Audio player occur error: ${error.message}", null)
                }
            })
        }
    }

    private inner class AudioRenderersFactory(context: Context) : DefaultRenderersFactory(context) {
        override fun buildAudioRenderers(
            context: Context, extensionRendererMode: Int, mediaCodecSelector: MediaCodecSelector,
            enableDecoderFallback: Boolean, audioSink: AudioSink, eventHandler: Handler, eventListener: AudioRendererEventListener,
            out: ArrayList<Renderer>
        ) {
            // Added before the default renderers, so it comes first in the list and its sink
            // carries the spectrum processor.
            out.add(
                MediaCodecAudioRenderer(
                    context, codecAdapterFactory, mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener,
                    DefaultAudioSink.Builder(context).setAudioProcessors(arrayOf(spectrumAnalyzer)).build()
                )
            )
            // Appends the default audio renderers after the custom one.
            super.buildAudioRenderers(
                context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback, audioSink,
                eventHandler, eventListener, out
            )
        }
    }

    private fun sendSpectrum(spectrum: ByteArray) = eventSink.success(mapOf(
        "event" to "spectrumCaptured",
        "spectrum" to spectrum
    ))

    private fun sendStateChanged(state: PlayerState) = eventSink.success(mapOf(
        "event" to "stateChanged",
        "state" to state.name.lowercase(Locale.getDefault())
    ))

    private fun sendPrepared(duration: Long) = eventSink.success(mapOf(
        "event" to "prepared",
        "duration" to duration
    ))

    private fun startSpectrumPolling() {
        // A poller already queued is taken off first, so only one copy ever runs.
        handler.removeCallbacks(spectrumPoller)
        if (visualizerEnabled)
            handler.post(spectrumPoller)
    }

    private fun stopSpectrumPolling() {
        handler.removeCallbacks(spectrumPoller)
        // Also drops anything else posted on this handler, not just the poller.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Any repeat mode but off counts as looping.
     */
    override fun isLooping(): Boolean = player.repeatMode != Player.REPEAT_MODE_OFF

    fun isPlaying(): Boolean = player.isPlaying

    override fun play() {
        when(state) {
            // IDLE means no source was set, and DESTROYED means the player was released; both are
            // rejected.
            IDLE, DESTROYED -> throw IllegalPlayerStateException(state)
            // Prepare is still running, so playback is deferred to the ready callback.
            INITIALIZED -> startPending = true

            PAUSED,
            COMPLETED, PREPARED -> {
                player.play()
                setState(STARTED)
                startSpectrumPolling()
            }

            // Stop left the player paused at 0, so it is prepared again and the next ready
            // callback starts it through startPending.
            STOPPED -> {
                startPending = true
                player.prepare()
            }
            else -> Unit
        }
    }

    override fun pause() {
        // Checking STARTED too lets pause work while ExoPlayer is buffering and reports isPlaying
        // as false.
        if (isPlaying() || state == STARTED) {
            stopSpectrumPolling()
            player.pause()
            setState(PAUSED)
        }
    }

    override fun stop() {
        // Any state that has reached ready can be stopped, while IDLE, INITIALIZED, STOPPED and
        // DESTROYED are ignored.
        if (isPlaying()
            || state == PREPARED || state == STARTED || state == PAUSED || state == COMPLETED) {
            stopSpectrumPolling()
            player.pause()
            player.seekTo(0)
            setState(STOPPED)
        }
    }
    override fun release() {
        // DESTROYED is sent before the stream handler is removed, so a listener still receives it.
        setState(DESTROYED)
        spectrumAnalyzer.setListener(null)
        player.stop()
        player.release()
        channel.setStreamHandler(null)
        handler.removeCallbacksAndMessages(null)
    }

    override fun setDataSource(context: Context, source: String, type: SourceType) {
        val mediaItem = when (type) {
            FILE, NETWORK -> MediaItem.fromUri(source)
            ASSET -> MediaItem.fromUri("file:///android_asset/$source")
        }
        val mediaSource = DefaultMediaSourceFactory(context).createMediaSource(mediaItem)
        player.setMediaSource(mediaSource)
        setState(INITIALIZED)

        // Starts loading at once, and the ready callback later moves the state from INITIALIZED to
        // PREPARED.
        player.prepare()
    }

    override fun setVisualizerEnabled(enabled: Boolean) {
        visualizerEnabled = enabled
        if (enabled) {
            if (isPlaying())
                startSpectrumPolling()
        } else
            stopSpectrumPolling()
    }

    override fun seekTo(position: Long, consumer: () -> Unit) {
        player.seekTo(position)
        // ExoPlayer seeks asynchronously, so consumer runs once the seek is requested, not when it
        // completes.
        consumer()
    }

    // 1 repeats the current item, 0 turns repeating off
    override fun setRepeatMode(mode: Boolean) = player.setRepeatMode(
        if (mode)
            1
        else
            0
    )

    /**
     * Milliseconds narrowed to Int, which overflows past about 24.8 days of position.
     */
    override fun getCurrentPosition(): Int = player.currentPosition.toInt()
}
