/*
 * Checks the collection rules of flow.AbstractFlow through a small subclass whose collectSafely
 * just runs a block the test supplies. Values must reach the collector in the order they are
 * emitted. An emit from another coroutine context must fail with IllegalStateException. Once the
 * downstream collector has thrown, a further emit must fail the same way, while the collector's
 * own exception still reaches the caller.
 */
package app.flow

import flow.AbstractFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: kotlinx.coroutines looks up android.os.Build, which only the Android host provides.
@RunWith(RobolectricTestRunner::class)
class AbstractFlowTest {
    /**
     * Lets each test give its own emitting body without declaring a new class.
     */
    private class Numbers(private val body: suspend (FlowCollector<Int>) -> Unit) : AbstractFlow<Int>() {
        override suspend fun collectSafely(collector: FlowCollector<Int>) = body(collector)
    }

    @Test
    fun collectingDeliversValuesInOrder() = runBlocking {
        val seen = mutableListOf<Int>()
        Numbers { c -> (1..3).forEach { c.emit(it) } }.collect { seen += it }
        assertEquals(listOf(1, 2, 3), seen)
    }

    @Test
    fun emittingFromAnotherContextFails() = runBlocking {
        val error = runCatching {
            // withContext(Dispatchers.IO) changes the context that emit is called from, and the
            // flow is expected to reject that with IllegalStateException.
            Numbers { c -> withContext(Dispatchers.IO) { c.emit(1) } }.collect { }
        }.exceptionOrNull()
        assertTrue(error is IllegalStateException)
    }

    @Test
    fun emittingAgainAfterDownstreamThrowFails() = runBlocking {
        val delivered = mutableListOf<Int>()
        var second: Throwable? = null
        val error = runCatching {
            Numbers { c ->
                try {
                    c.emit(1)
                } catch (e: IllegalArgumentException) {
                    // Catches the downstream exception and emits again; that emit must fail, and 2
                    // must never reach the collector.
                    second = runCatching { c.emit(2) }.exceptionOrNull()
                    throw e
                }
            }.collect { delivered += it; throw IllegalArgumentException("downstream") }
        }.exceptionOrNull()
        assertTrue(error is IllegalArgumentException)
        assertTrue(second is IllegalStateException)
        assertEquals(listOf(1), delivered)
    }
}
