/*
 * A media3 audio processor that copies each buffer to its output. Along the way it averages every
 * frame over its channels and scales the result to about −1..1. Those values go into a window that
 * carries over between buffers, and each full window is handed to the listener as its transform.
 * Only 16-bit input is accepted, and flushing discards a partly filled window.
 */
package unnamed

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import app.fft.FftProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Passes 16-bit PCM through unchanged. While a listener is set, it hands the listener the real FFT
 * of each window of [WINDOW_SIZE] samples of the mono mix.
 */
class FftAudioProcessor : BaseAudioProcessor() {
    interface FftListener {
        fun onFftAvailable(sampleRateHz: Int, channelCount: Int, fft: FloatArray)
    }

    /**
     * Set from one thread and read by the thread that queues input.
     */
    @Volatile
    private var listener: FftListener? = null
    private val fftProcessor = FftProcessor.create(WINDOW_SIZE)
    private val window = FloatArray(WINDOW_SIZE)
    /**
     * Room for WINDOW_SIZE/2 + 1 bins as interleaved real and imaginary parts: 2050 floats for
     * 2048 samples.
     */
    private val fft = FloatArray(WINDOW_SIZE + 2)
    private var windowFill = 0

    fun setListener(listener: FftListener?) {
        this.listener = listener
    }

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        if (!inputBuffer.hasRemaining()) return
        // A local copy keeps one listener for the whole buffer, even if setListener runs
        // meanwhile.
        val listener = listener
        if (listener != null) {
            // A duplicate has its own position, so the original is still whole for the copy to the
            // output.
            val samples = inputBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
            val channelCount = inputAudioFormat.channelCount
            // A trailing partial frame is not counted but is still passed through below.
            while (samples.remaining() >= 2 * channelCount) {
                var sum = 0f
                repeat(channelCount) { sum += samples.short }
                // For example, stereo samples 16384 and 16384 sum to 32768, and 32768 / 2 / 32768
                // gives 0.5.
                window[windowFill++] = sum / channelCount / 32768f
                if (windowFill == WINDOW_SIZE) {
                    windowFill = 0
                    // The same fft array is reused for every window, so a listener must use or
                    // copy it before the next window overwrites it.
                    listener.onFftAvailable(inputAudioFormat.sampleRate, channelCount, fftProcessor.transform(window, fft))
                }
            }
        }
        // put moves the input's position to its limit, which marks it as consumed.
        replaceOutputBuffer(inputBuffer.remaining()).put(inputBuffer).flip()
    }

    override fun onFlush() {
        windowFill = 0
    }

    companion object {
        const val WINDOW_SIZE = 2048
    }
}
