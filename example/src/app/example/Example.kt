// The start: does the Flutter engine's part (and the device's) for the three plug-ins, under
// Robolectric, the Android host, and runs a calls file against them.
package app.example

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import app.audioplayer.AudioPlayerPlugin
import app.bluetooth.BluetoothPlugin
import app.plugin.AudioRecorderPlugin
import com.spled.audio_recorder.core.AudioRecordForegroundService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.LocalMessenger
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // A property, since Robolectric loads the session's classes anew.
    System.setProperty("example.calls", args.firstOrNull() ?: "example/session.calls")
    runSession(ExampleSession::class.java)
}

/** Runs [session] under Robolectric, as the app's process, and exits with its outcome. */
fun runSession(session: Class<*>) {
    val result = JUnitCore().run(session)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** Robolectric runs this as the app's process: the device, the engine, and then the calls. */
@RunWith(RobolectricTestRunner::class)
class ExampleSession {
    private val app = RuntimeEnvironment.getApplication()
    private val messenger = LocalMessenger()
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private var radioOn = false

    @Test
    fun run() {
        setUpDevice()
        messenger.onStreamHandlerSet = { channel -> messenger.listen(channel, PrintingSink(channel)) }
        // The app's assets are example/assets, which the build packs into the app for Robolectric.
        val binding = FlutterPlugin.FlutterPluginBinding(app, messenger) { it }
        listOf(AudioPlayerPlugin(), AudioRecorderPlugin(), BluetoothPlugin()).forEach { it.onAttachedToEngine(binding) }
        File(System.getProperty("example.calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach(::runLine)
    }

    /** What a phone would have: granted permissions, a microphone, the service's binder, Bluetooth on. */
    private fun setUpDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO)
        ShadowAudioRecord.setSourceProvider { record -> Microphone(record.sampleRate, record.channelCount) }
        val service = Robolectric.buildService(AudioRecordForegroundService::class.java).create().startCommand(0, 1).get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AudioRecordForegroundService::class.java), service.onBind(null))
        adapter.enable()
        radioOn = adapter.isEnabled // on before the app starts, as a phone's may be: nothing to announce
    }

    /** The radio: like a phone's Bluetooth stack, it broadcasts each change of the adapter's state. */
    private fun announceRadio() {
        if (adapter.isEnabled == radioOn) return
        radioOn = adapter.isEnabled
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, if (radioOn) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF))
    }

    private fun runLine(line: String) {
        val parts = line.split(Regex("\\s+"), limit = 3)
        if (parts[0] == "wait") return idle(parts[1].toLong())
        val arguments = parts.getOrNull(2)?.let { toValue(JSONObject(it)) }
        val reply = PrintingReply("${parts[0]} ${parts[1]}")
        messenger.invoke(parts[0], parts[1], arguments, reply)
        val end = System.currentTimeMillis() + 5000
        while (!reply.done && System.currentTimeMillis() < end) idle(10)
        if (!reply.done) println("${reply.call} -> no reply")
    }

    /** Lets the main looper run for [ms], in small steps, while the players, recorders and radio work. */
    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            announceRadio()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }
}

/** JSON as Flutter's codec hands it over: objects as maps, arrays of numbers as byte arrays. */
private fun toValue(json: Any?): Any? = when (json) {
    JSONObject.NULL -> null
    is JSONObject -> json.keys().asSequence().associateWith { toValue(json.get(it)) }
    is JSONArray -> {
        val items = (0 until json.length()).map { toValue(json.get(it)) }
        if (items.isNotEmpty() && items.all { it is Number }) ByteArray(items.size) { (items[it] as Number).toByte() } else items
    }
    else -> json
}

private fun show(value: Any?): String = when (value) {
    is ByteArray -> value.joinToString(", ", "[", "]")
    is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
    is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
    else -> value.toString()
}

private class PrintingReply(val call: String) : MethodChannel.Result {
    var done = false

    override fun success(result: Any?) = answer(show(result))
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer("error $errorCode: $errorMessage")
    override fun notImplemented() = answer("not implemented")

    private fun answer(text: String) {
        done = true
        println("$call -> $text")
    }
}

private class PrintingSink(val channel: String) : EventChannel.EventSink {
    override fun success(event: Any) = println("event $channel: ${show(event)}")
    override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) = println("event $channel: error $errorCode: $errorMessage")
    override fun endOfStream() = println("event $channel: end")
}

/** The phone's microphone: it hears a 440 Hz tone, delivered at the pace of real time. */
private class Microphone(private val sampleRate: Int, private val channelCount: Int) : ShadowAudioRecord.AudioRecordSource {
    private var frame = 0L

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        val frames = sizeInBytes / (2 * channelCount)
        for (f in 0 until frames) {
            val sample = (8000 * sin(2 * PI * 440 * frame++ / sampleRate)).toInt()
            for (c in 0 until channelCount) {
                val at = offsetInBytes + 2 * (f * channelCount + c)
                audioData[at] = sample.toByte()
                audioData[at + 1] = (sample shr 8).toByte()
            }
        }
        Thread.sleep(frames * 1000L / sampleRate)
        return frames * 2 * channelCount
    }
}
