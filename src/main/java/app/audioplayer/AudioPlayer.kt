package app.audioplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.audioplayer.PlayerState.*
import app.audioplayer.SourceType.*
import app.spectrum.SpectrumAnalyzer
import h.b0_2
import h.u0_2
import h.w0_2
import o.d2_2
import o.k_2
import o.n_2
import p.c_2
import q.p_2
import q.v_2
import q.y_2
import s.q_2
import unnamed.FftAudioProcessor
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * Each instance takes a distinct id from a shared counter. The channel is built with that id, so
 * every player has its own event stream.
 */
class AudioPlayer(
    context: Context,
    channelBuilder: (Int) -> w2.d_2
) : AudioPlayer2 {
    public companion object {
        private val nextId = AtomicInteger(0)
    }

    /**
     * Ids start at 0 and go up by one per instance, including across threads.
     */
    override val id: Int = nextId.getAndIncrement()

    private var visualizerEnabled: Boolean = false
    /**
     * Set when play() is asked for before preparation has finished. The ready callback reads it
     * once and starts playback.
     */
    private var startPending: Boolean = false

    private val eventSink: EventBuffer = EventBuffer()
    private val channel: w2.d_2

    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Holds the latest levels. The analyzer listener writes into it and the poller sends it; the
     * array itself is never replaced.
     */
    private val fftBuffer = ByteArray(16)

    /**
     * Reposts itself every 100 ms until removed. It sends only while playing, but keeps ticking
     * otherwise.
     */
    private val spectrumPoller = object : Runnable {
        override fun run() {
            if (isPlaying()) {
                sendSpectrum(fftBuffer)
            }
            handler.postDelayed(this, 100)
        }
    }

    private val spectrumProcessor by lazy(LazyThreadSafetyMode.NONE) {
        SpectrumAnalyzer()
    }
    private val spectrumAnalyzer: FftAudioProcessor = FftAudioProcessor()

    private val rendererFactory by lazy(LazyThreadSafetyMode.NONE) {
        AudioRenderersFactory(context)
    }
    private val player: n_2

    private var state: PlayerState = IDLE
    /**
     * Events go out only on a real change, so setting the same state again stays silent.
     */
    private fun setState(value: PlayerState) {
        if (state != value) {
            state = value
            sendStateChanged(value)
        }
    }

    init {
        channel = channelBuilder(id).also {
            it.d(object : w2.d_2.d_3 {
                override fun d(arguments: Any?, events: w2.d_2.b_2?) = eventSink.setSink(events)
                override fun a(arguments: Any?) = eventSink.setSink(null)
            })
        }
        spectrumAnalyzer.setListener(object : FftAudioProcessor.FftListener {
            override fun onFftAvailable(
                sampleRateHz: Int,
                channelCount: Int,
                fft: FloatArray
            ) {
                spectrumProcessor.computeLevels(fft).copyInto(fftBuffer)
            }
        })
        player = n_2.b_2(context, rendererFactory).e().apply {
            i(false)
            n(object : w0_2.d_2 {
                override fun B(playbackState: Int) {
                    super.B(playbackState)

                    // playback states: 1 idle, 3 ready, 4 ended
                    when (playbackState) {
                        1 -> setState(IDLE)
                        3 -> {
                            setState(PREPARED)
                            sendPrepared(this@apply.u())

                            // Cleared after play() so the deferred start happens once. By then the
                            // state is PREPARED, so play() really starts.
                            if (startPending) {
                                play()
                                startPending = false
                            }
                        }
                        4 -> {
                            setState(COMPLETED)
                            // Rewinds on completion so a later play() begins from the start.
                            this@apply.z(0L)
                            stopSpectrumPolling()
                        }
                    }
                }
            })
            h(object : c_2 {
                override fun X(
                    eventTime: c_2.a_2,
                    error: u0_2
                ) {
                    super.X(eventTime, error)

                    // Errors are reported with code 1005 and leave the state unchanged.
                    eventSink.error("1005", "Audio player occur error: ${error.message}", null)
                }
            })
        }
    }

    private inner class AudioRenderersFactory(context: Context) : k_2(context) {
        override fun b(
            context: Context, extensionRendererMode: Int, mediaCodecSelector: q_2,
            enableDecoderFallback: Boolean, audioSink: p_2, eventHandler: Handler, eventListener: q.n_2,
            out: ArrayList<d2_2>
        ) {
            // Added ahead of the default renderers. Its sink carries spectrumAnalyzer, which is
            // what triggers onFftAvailable.
            out.add(
                y_2(
                    context, i(), mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener,
                    v_2.f_2(context).i(arrayOf(spectrumAnalyzer)).g()
                )
            )
            super.b(
                context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback, audioSink,
                eventHandler, eventListener, out
            )
        }
    }

    private fun sendSpectrum(spectrum: ByteArray) = eventSink.enqueue(mapOf(
        "event" to "spectrumCaptured",
        "spectrum" to spectrum
    ))

    private fun sendStateChanged(state: PlayerState) = eventSink.enqueue(mapOf(
        "event" to "stateChanged",
        "state" to state.name.lowercase(Locale.getDefault())
    ))

    private fun sendPrepared(duration: Long) = eventSink.enqueue(mapOf(
        "event" to "prepared",
        "duration" to duration
    ))

    private fun startSpectrumPolling() {
        if (visualizerEnabled)
            handler.post(spectrumPoller)
    }

    private fun stopSpectrumPolling() {
        handler.removeCallbacks(spectrumPoller)
        // This also drops every other pending task on the handler, not only the poller.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Any value other than 0 counts as ready.
     */
    override fun isReady(): Boolean = player.t() != 0

    fun isPlaying(): Boolean = player.B()

    override fun play() {
        when(state) {
            // Play is refused with no source or after release. In INITIALIZED it is deferred until
            // preparation is done.
            IDLE, DESTROYED -> throw IllegalPlayerStateException(state)
            INITIALIZED -> startPending = true

            PAUSED,
            COMPLETED, PREPARED -> {
                player.d()
                setState(STARTED)
                startSpectrumPolling()
            }

            // Prepares again after stop(). The pending flag starts playback once ready.
            STOPPED -> {
                startPending = true
                player.e()
            }
            else -> Unit
        }
    }

    override fun pause() {
        // Pauses if either the player reports playing or the state is STARTED.
        if (isPlaying() || state == STARTED) {
            stopSpectrumPolling()
            player.b()
            setState(PAUSED)
        }
    }

    override fun stop() {
        if (isPlaying()
            || state == PREPARED || state == STARTED || state == PAUSED || state == COMPLETED) {
            stopSpectrumPolling()
            player.b()
            player.z(0)
            setState(STOPPED)
        }
    }
    /**
     * The state goes to DESTROYED first, so that event is queued before the channel handler is
     * cleared.
     */
    override fun release() {
        setState(DESTROYED)
        spectrumAnalyzer.setListener(null)
        player.c()
        player.a()
        channel.d(null)
        handler.removeCallbacksAndMessages(null)
    }

    override fun setDataSource(context: Context, source: String, type: SourceType) {
        val mediaItem = when (type) {
            FILE, NETWORK -> b0_2.e(source)
            ASSET -> b0_2.e("file:///android_asset/$source")
        }
        val mediaSource = u.q_2(context).c(mediaItem)
        player.D(mediaSource)
        setState(INITIALIZED)

        // Preparation starts right away; the ready callback later moves the state to PREPARED.
        player.e()
    }

    override fun setVisualizerEnabled(enabled: Boolean) {
        visualizerEnabled = enabled
        // Enabling while not playing waits for the next play() to start polling.
        if (enabled) {
            if (isPlaying())
                startSpectrumPolling()
        } else
            stopSpectrumPolling()
    }

    override fun seekTo(position: Long, consumer: () -> Unit) {
        player.z(position)
    }

    // 1 repeats the current item, 0 turns repeating off
    override fun setRepeatMode(mode: Boolean) = player.g(
        if (mode)
            1
        else
            0
    )

    /**
     * The position is narrowed from Long to Int.
     */
    override fun getCurrentPosition(): Int = player.E().toInt()
}
