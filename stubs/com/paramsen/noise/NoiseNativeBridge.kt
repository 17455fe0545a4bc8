// Stand-in for the Noise library's native FFT (com.paramsen.noise.NoiseNativeBridge), which no
// registry serves: each transform is handed to JTransforms.
package com.paramsen.noise

import org.jtransforms.fft.FloatFFT_1D
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object NoiseNativeBridge {
    private val configs = ConcurrentHashMap<Long, FloatFFT_1D>()
    private val nextConfig = AtomicLong(1)

    /** A handle to a real transform of [size] samples. */
    @JvmStatic
    fun realConfig(size: Int): Long {
        val handle = nextConfig.getAndIncrement()
        configs[handle] = FloatFFT_1D(size.toLong())
        return handle
    }

    /** Real transform of n samples: n/2+1 complex bins as (re, im) pairs, n+2 floats. */
    @JvmStatic
    fun real(src: FloatArray, dst: FloatArray, config: Long) {
        val fft = configs[config] ?: throw IllegalArgumentException("Unknown FFT config $config")
        val n = src.size
        val packed = src.copyOf()
        // JTransforms packs Re[0], Re[n/2], then (Re[k], Im[k]) for 0 < k < n/2.
        fft.realForward(packed)
        packed.copyInto(dst, 2, 2, n)
        dst[0] = packed[0]
        dst[1] = 0f
        dst[n] = packed[1]
        dst[n + 1] = 0f
    }

    /** Complex transform of interleaved (re, im) pairs. */
    @JvmStatic
    fun imaginary(src: FloatArray, dst: FloatArray, config: Long) {
        val data = src.copyOf()
        FloatFFT_1D((src.size / 2).toLong()).complexForward(data)
        data.copyInto(dst)
    }

    @JvmStatic
    fun realConfigDispose(config: Long) {
        configs.remove(config)
    }

    @JvmStatic
    fun imaginaryConfigDispose(config: Long) {
        configs.remove(config)
    }
}
