/*
 * Owns one microphone capture and its lifecycle. start launches a reader thread that loops while
 * the state is RECORDING. The thread counts bytes and, while spectrum capture is on, feeds them to
 * an FFT processor whose listener turns each window into levels and posts them to the main looper.
 * pause, stop and release all go through halt, which changes the state first so the reader loop
 * ends, joins the thread and only then stops the AudioRecord. Once the state is RELEASED, start,
 * pause and stop throw.
 */
package app.recorder

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import app.audioplayer.EventBuffer
import app.recorder.RecorderState.*
import app.spectrum.SpectrumAnalyzer
import io.flutter.plugin.common.EventChannel
import unnamed.FftAudioProcessor
import java.nio.ByteBuffer
import kotlin.concurrent.thread

/**
 * Records 16-bit PCM from the microphone on a thread of its own. Its events (state changes, and
 * the spectrum while capture is on) wait for a listener on [channel], as AudioPlayer's do.
 */
@SuppressLint("MissingPermission")
class AudioRecorder(
    val id: Int,
    private val sampleRate: Int,
    channelConfig: Int,
    val description: String,
    private val channel: EventChannel
) {
    private val channelCount = if (channelConfig == AudioFormat.CHANNEL_IN_STEREO) 2 else 1
    /**
     * At least one FFT window of bytes: 2048 frames × 2 bytes × channels, which is 8192 for
     * stereo. A full read therefore holds a whole window.
     */
    private val bufferSize = maxOf(
        AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT),
        FftAudioProcessor.WINDOW_SIZE * 2 * channelCount
    )
    private val audioRecord = AudioRecord(
        MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize
    )
    private val handler = Handler(Looper.getMainLooper())
    private val eventSink = EventBuffer()
    private val spectrumAnalyzer = SpectrumAnalyzer()
    private val fftProcessor = FftAudioProcessor()
    private var reader: Thread? = null

    @Volatile
    private var captureSpectrum = false

    @Volatile
    private var bytesRead = 0L

    @Volatile
    var state: RecorderState = INITIALIZED
        private set

    /**
     * Milliseconds of audio recorded so far.
     */
    val duration: Long
        get() = bytesRead / (2 * channelCount) * 1000 / sampleRate

    init {
        channel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) = eventSink.setSink(events)
            override fun onCancel(arguments: Any?) = eventSink.setSink(null)
        })
        fftProcessor.configure(AudioProcessor.AudioFormat(sampleRate, channelCount, C.ENCODING_PCM_16BIT))
        // flush makes the configured format current. queueInput reads the channel count and sample
        // rate from that format, so flush must run before any input.
        fftProcessor.flush()
        fftProcessor.setListener(object : FftAudioProcessor.FftListener {
            override fun onFftAvailable(sampleRateHz: Int, channelCount: Int, fft: FloatArray) {
                val spectrum = spectrumAnalyzer.computeLevels(fft)
                // The FFT arrives on the reader thread, and the event is posted to the main
                // looper. State and flag are checked again there, so a spectrum computed just
                // before a pause or a disable is dropped.
                handler.post {
                    if (captureSpectrum && state == RECORDING) {
                        eventSink.success(mapOf("event" to "spectrumCaptured", "spectrum" to spectrum))
                    }
                }
            }
        })
    }

    private fun setState(value: RecorderState) {
        if (state != value) {
            state = value
            // Only real changes are sent, as lower-case names such as "recording".
            eventSink.success(mapOf("event" to "stateChanged", "state" to value.name.lowercase()))
        }
    }

    private fun checkNotReleased() {
        check(state != RELEASED) { "The audio recorder $id is released." }
    }

    fun start() {
        checkNotReleased()
        // A second start is a no-op, so at most one reader thread runs. From PAUSED or STOPPED it
        // restarts the microphone.
        if (state == RECORDING) return
        audioRecord.startRecording()
        setState(RECORDING)
        reader = thread(name = "AudioRecorder-$id") { readWhileRecording() }
    }

    fun pause() {
        checkNotReleased()
        // Pausing does nothing unless the recorder is recording.
        if (state == RECORDING) halt(PAUSED)
    }

    fun stop() {
        checkNotReleased()
        // Stopping from INITIALIZED or STOPPED does nothing.
        if (state == RECORDING || state == PAUSED) halt(STOPPED)
    }

    fun release() {
        if (state == RELEASED) return
        // Works from any state. When the recorder was not recording, halt skips audioRecord.stop.
        halt(RELEASED)
        audioRecord.release()
        channel.setStreamHandler(null)
    }

    fun setCaptureSpectrumEnabled(enabled: Boolean) {
        captureSpectrum = enabled
    }

    /**
     * Leaves RECORDING for [next]: the reading thread ends before the microphone stops.
     */
    private fun halt(next: RecorderState) {
        val wasRecording = state == RECORDING
        // The state must change before join, because the reader loop tests it. In the reverse
        // order, join would wait on a loop that never ends.
        setState(next)
        reader?.join()
        reader = null
        if (wasRecording) audioRecord.stop()
    }

    private fun readWhileRecording() {
        val buffer = ByteArray(bufferSize)
        while (state == RECORDING) {
            val read = audioRecord.read(buffer, 0, buffer.size)
            // A negative count is an AudioRecord error code. The loop ends, but the state stays
            // RECORDING.
            if (read < 0) break
            bytesRead += read
            if (captureSpectrum) {
                fftProcessor.queueInput(ByteBuffer.wrap(buffer, 0, read))
                // Taking the output drains the processor's pass-through copy. The samples
                // themselves are discarded here.
                fftProcessor.output
            }
        }
    }
}
