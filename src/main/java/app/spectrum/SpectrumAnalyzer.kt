package app.spectrum

import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

class SpectrumAnalyzer {
    private val bandCount = BAND_FREQUENCIES.count()
    private val fftSize = 2048
    private val maxLevel = 12_500
    private val buffer = FloatArray(fftSize)

    /**
     * fft needs at least fftSize + 2 = 2050 values, or copyInto throws.
     */
    fun computeLevels(fft: FloatArray): ByteArray {
        // Copy the FFT values, skipping the first two, into the buffer
        fft.copyInto(buffer, destinationOffset = 0, startIndex = 2, endIndex = fftSize + 2)

        // Levels above 127 wrap to negative bytes through toByte.
        val result = ByteArray(bandCount)

        var fromIndex = 0
        // Band i ends at floor(2048 * freq / 20000): band 0 ends at 2 and band 1 at 5, so band 1
        // averages 3 values.
        for (i in (0 .. bandCount-1)) {
            // Compute the required number of windows for the corresponding frequency.
            val toIndex: Int = floor(fftSize * (BAND_FREQUENCIES[i].toFloat() / BAND_FREQUENCIES.last())).toInt()

            // Depending on the frequency, we might have several FFT windows to average together
            var windowCount = toIndex - fromIndex

            // Loop through each FFT window for an amplitude, and average them
            // Multiply by a Hamming window function
            var amplitude = synchronized(fft) {
                var r = 0f
                // The copied values, the first two skipped, are read, not the raw input.
                val fft = buffer
                // Values are read as real/imaginary pairs, hence the step of 2.
                for (index in (0 until windowCount).step(2)) {
                    val r_sq = fft[fromIndex+index].toDouble().pow(2)
                    val i_sq = fft[fromIndex+index+1].toDouble().pow(2)
                    r += (r_sq + i_sq).toFloat() * (0.54f - 0.46f * cos(i * 2 * Math.PI / (bandCount / 2 + 1))).toFloat()
                }

                if (windowCount != 0) r / windowCount else 0f
            }

            // normalize the amplitude between 0 and 255
            result[i] = min((amplitude / maxLevel * 255.0).roundToInt(), 255).toByte()

            // The next band starts where this one ended.
            fromIndex = toIndex
        }

        return result
    }

    companion object {
        val BAND_FREQUENCIES = arrayOf(20, 50, 100, 160, 200, 315, 500, 800, 1250, 1600, 2000, 3150, 5000, 8000, 12500, 20000)
    }
}
