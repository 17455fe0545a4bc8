/*
 * Exercises the library parts under Robolectric, whose main looper runs posted work only when a
 * test idles it. The tests cover the int source's randomness and where the main dispatcher runs
 * coroutines. They read Handler's private asynchronous flag by reflection. They check the FFT
 * against a pure sine whose bin is known in advance, and feed hand-built FFT data to the spectrum
 * analyzer. Each test stands alone and shares no state.
 */
package app

import android.os.Handler
import android.os.Looper
import app.core.IntSource
import app.fft.FftProcessor
import app.mainthread.Main
import app.mainthread.createAsync
import app.spectrum.SpectrumAnalyzer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.math.PI
import kotlin.math.hypot
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class LibraryPartsTest {
    @Test
    fun intSourceValueVariesFromReadToRead() {
        // Eight reads need only two different values to pass, so a pseudo-random source would
        // rarely fail this test.
        val reads = List(8) { IntSource.value }.toSet()
        assertTrue(reads.size > 1)
    }

    @Test
    fun coroutineLaunchedOnMainRunsOnMainLooper() {
        var looper: Looper? = null
        CoroutineScope(Main!!).launch { looper = Looper.myLooper() }
        // Until this line the launched block has not run, because the main looper is idled only
        // here.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(Looper.getMainLooper(), looper)
        // The test runs on the main looper's thread, so the immediate form reports that no
        // dispatch is needed.
        assertFalse(Main!!.immediate.isDispatchNeeded(EmptyCoroutineContext))
    }

    @Test
    fun createAsyncGivesAsynchronousHandlerOnlyWhenAsked() {
        // Handler has no public getter for this flag, so it is read through its private field.
        val field = Handler::class.java.getDeclaredField("mAsynchronous").apply { isAccessible = true }
        assertTrue(field.getBoolean(createAsync(Looper.getMainLooper(), true)))
        assertFalse(field.getBoolean(createAsync(Looper.getMainLooper(), false)))
    }

    @Test
    fun fftPeakLandsInTheSineBinAndWrongDstIsRefused() {
        val n = 1024
        val bin = 37
        // Exactly 37 cycles over 1024 samples put the peak in bin 37.
        val sine = FloatArray(n) { sin(2 * PI * bin * it / n).toFloat() }
        FftProcessor.create(n).use { fft ->
            val out = fft.transform(sine, FloatArray(n + 2))
            // Even and odd entries are the real and imaginary parts of bins 0 to n/2, which is 513
            // bins.
            val magnitudes = (0..n / 2).map { hypot(out[2 * it], out[2 * it + 1]) }
            assertEquals(bin, magnitudes.indices.maxByOrNull { magnitudes[it] })
            // n floats is two short of the n + 2 the transform needs.
            assertTrue(runCatching { fft.transform(sine, FloatArray(n)) }.exceptionOrNull() is IllegalArgumentException)
        }
    }

    @Test
    fun computeLevelsTurnsKnownFftIntoSixteenLevels() {
        // 2050 floats are the 1025 bins of a 2048-sample window.
        val fft = FloatArray(2050)
        fft[0] = 500f
        // Indices 4 and 5 are one real and imaginary pair whose magnitude is 500, by 3-4-5.
        fft[4] = 300f
        fft[5] = 400f
        fft[81] = 1000f
        // The first two values are skipped, so 500 counts nowhere and each value lands one pair lower.
        val expected = byteArrayOf(0, -1, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0)
        assertArrayEquals(expected, SpectrumAnalyzer().computeLevels(fft))
    }
}
