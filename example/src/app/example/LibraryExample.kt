// A short example of the library parts, under Robolectric, the Android host that kotlinx.coroutines
// and the main-thread dispatcher need: a flow collected on Main, a flow refused for emitting from
// another dispatcher, and the default int source.
package app.example

import android.os.Looper
import app.core.IntSource
import app.mainthread.Main
import flow.AbstractFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

fun main() = runSession(LibrarySession::class.java)

/** Counts from 1 to 3. */
private class Counter : AbstractFlow<Int>() {
    override suspend fun collectSafely(collector: FlowCollector<Int>) = (1..3).forEach { collector.emit(it) }
}

/** Emits from another dispatcher than the one it is collected on, which SafeCollector refuses. */
private class Elsewhere : AbstractFlow<Int>() {
    override suspend fun collectSafely(collector: FlowCollector<Int>) = withContext(Dispatchers.Default) { collector.emit(1) }
}

@RunWith(RobolectricTestRunner::class)
class LibrarySession {
    @Test
    fun run() {
        val job = CoroutineScope(Main!!).launch {
            Counter().collect { println("collected $it") }
            println("ran on the main looper: ${Looper.myLooper() == Looper.getMainLooper()}")
            try {
                Elsewhere().collect {}
            } catch (e: IllegalStateException) {
                println("refused: ${e.message}")
            }
        }
        // The coroutine runs on the main looper, which Robolectric turns only when asked.
        val end = System.currentTimeMillis() + 5000
        while (!job.isCompleted && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        repeat(3) { println("IntSource.value: ${IntSource.value}") }
    }
}
