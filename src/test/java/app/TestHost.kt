package app

import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.LocalMessenger
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin

/** A reply as the engine gets it: success value, error code, or "notImplemented". */
class Reply : MethodChannel.Result {
    var done = false
    var value: Any? = null
    var code: String? = null

    override fun success(result: Any?) { done = true; value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { done = true; code = errorCode }
    override fun notImplemented() { done = true; code = "notImplemented" }
}

/** The events heard on one event channel; an error event is kept as "error:<code>". */
class Events : EventChannel.EventSink {
    val all = mutableListOf<Any>()
    override fun success(event: Any) { all += event }
    override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { all += "error:$errorCode" }
    override fun endOfStream() { all += "end" }
    fun named(name: String) = all.filterIsInstance<Map<*, *>>().filter { it["event"] == name }
}

/** The Flutter engine's part in a test: one messenger, plug-ins attached to it, calls answered. */
class TestHost {
    val messenger = LocalMessenger()
    // The app's assets are example/assets, packed for Robolectric by the build.
    val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger) { it }

    fun call(channel: String, method: String, args: Map<String, Any?>? = null, waitMs: Long = 2000): Reply {
        val reply = Reply()
        messenger.invoke(channel, method, args, reply)
        runUntil(waitMs) { reply.done }
        return reply
    }

    fun listen(channel: String) = Events().also { assertTrue(messenger.listen(channel, it)) }
}

/** Lets the main looper (and the fake clock) run in small steps until [done] holds or time is up. */
fun runUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (System.currentTimeMillis() > end) return false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }
    return true
}

/** 16-bit PCM of a [hz] tone, [ms] long, as a mono WAV file in [dir]. */
fun writeToneWav(dir: File, hz: Int, ms: Int, rate: Int = 8000): File {
    val n = rate * ms / 1000
    val pcm = ByteArray(2 * n)
    for (i in 0 until n) {
        val s = (16000 * sin(2 * PI * hz * i / rate)).toInt()
        pcm[2 * i] = s.toByte()
        pcm[2 * i + 1] = (s shr 8).toByte()
    }
    fun le(v: Int, bytes: Int) = ByteArray(bytes) { (v shr (8 * it)).toByte() }
    val header = "RIFF".toByteArray() + le(36 + pcm.size, 4) + "WAVEfmt ".toByteArray() + le(16, 4) +
        le(1, 2) + le(1, 2) + le(rate, 4) + le(rate * 2, 4) + le(2, 2) + le(16, 2) +
        "data".toByteArray() + le(pcm.size, 4)
    return File(dir, "tone$hz-$ms.wav").apply { writeBytes(header + pcm) }
}
