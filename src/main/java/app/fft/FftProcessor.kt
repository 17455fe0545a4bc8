/*
 * Wraps a native FFT configuration from NoiseNativeBridge and writes each transform into an array
 * the caller supplies. create is the only factory and always builds a real-input configuration.
 * close disposes the native configuration, so it should come after the last transform.
 */
package app.fft

import com.paramsen.noise.NoiseNativeBridge
import java.io.Closeable

class FftProcessor private constructor(private val nativeConfig: Long, private val real: Boolean) : Closeable {
    fun transform(src: FloatArray, dst: FloatArray): FloatArray {
        if (real) {
            // Real output has two more floats than the input, e.g. 1024 samples need a 1026-float
            // dst.
            require(dst.size == src.size + 2) { "Cannot compute FFT, dst length must equal src length + 2" }
            NoiseNativeBridge.real(src, dst, nativeConfig)
        } else {
            require(src.size == dst.size) { "Cannot compute FFT, dst length must equal src length" }
            NoiseNativeBridge.imaginary(src, dst, nativeConfig)
        }
        // The same dst array is returned, now filled, so callers can reuse one buffer.
        return dst
    }

    override fun close() {
        if (real) NoiseNativeBridge.realConfigDispose(nativeConfig)
        else NoiseNativeBridge.imaginaryConfigDispose(nativeConfig)
    }

    companion object {
        fun create(size: Int): FftProcessor {
            return FftProcessor(NoiseNativeBridge.realConfig(size), true)
        }
    }
}
