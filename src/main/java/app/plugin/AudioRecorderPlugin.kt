/*
 * Bridges a Flutter method channel to audio recorders held by a bound foreground service.
 * onAttachedToEngine sets up the channel, messenger, context and service intent that the other
 * methods read, so it must run first. A "create" call checks the audio permission. If no service
 * is bound yet, the call is held, the service is started and bound, and the call is replayed from
 * onServiceConnected. Every other method name first looks up a recorder by its numeric "id".
 * Failures become string codes: "1004" for a missing permission, "1003" for illegal states, a
 * RecorderException's own code, or "1016". Destroying the last recorder, or detaching from the
 * engine, unbinds and stops the service.
 */
package app.plugin

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import app.recorder.InvalidArgumentException
import app.recorder.RecorderException
import app.recorder.RecorderManager
import app.recorder.RecorderNotFoundException
import com.spled.audio_recorder.core.AudioRecordForegroundService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** AudioRecorderPlugin */
class AudioRecorderPlugin: FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var binaryMessenger: BinaryMessenger
    private lateinit var context: Context
    private lateinit var serviceIntent: Intent
    private var recorder: RecorderManager? = null
    /**
     * The create calls held until the service binds, run in the order they came.
     */
    private var pendingAction: (() -> Unit)? = null

    /**
     * Each recorder id gets its own event channel; binaryMessenger must already be set by onAttachedToEngine().
     */
    private val eventChannels = { id: Int ->
        EventChannel(binaryMessenger, "com.spled.audio_recorder/event_channel_$id")
    }

    /**
     * Set when the binding connects and cleared on disconnect or in stopService; whether it is
     * null decides if a create must wait and if stopService does anything.
     */
    private var service: AudioRecordForegroundService.ServiceBinder? = null
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // A binder of any other type gives null here, so recorder is null as well.
            service = binder as? AudioRecordForegroundService.ServiceBinder
            recorder = service?.manager
            // The replay re-enters onMethodCall; with service now set, each held create goes
            // straight to createRecorder.
            pendingAction?.invoke()
            pendingAction = null
        }

        // Dropping both references means the next create starts and binds the service again.
        override fun onServiceDisconnected(name: ComponentName) {
            recorder = null
            service = null
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.spled.audio_recorder")
        channel.setMethodCallHandler(this)
        binaryMessenger = flutterPluginBinding.binaryMessenger
        context = flutterPluginBinding.applicationContext
        serviceIntent = Intent(context, AudioRecordForegroundService::class.java)
    }

    private fun createRecorder(call: MethodCall, result: MethodChannel.Result) {
        // Reading it as Number accepts whatever integer type the channel decodes, e.g. 44100 as
        // Int or Long; a missing value throws, and onMethodCall answers with the exception's code.
        val sampleRate = call.argument<Number>("sampleRate")?.toInt() ?: throw InvalidArgumentException("sampleRate", "null")
        val channel = call.argument<String>("channel") ?: throw InvalidArgumentException("channel", "null")
        val format = call.argument<String>("format")
        val description = call.argument<String>("description") ?: "Recording"
        val filename = call.argument<String>("filename")
        // Only "mono" and "stereo" map to an input mask; any other string is rejected before a
        // recorder is made.
        val channelConfig = when (channel) {
            "mono" -> AudioFormat.CHANNEL_IN_MONO
            "stereo" -> AudioFormat.CHANNEL_IN_STEREO
            else -> throw InvalidArgumentException("channel", channel)
        }

        val r = recorder?.create(sampleRate, channelConfig, description, eventChannels)
        // The new recorder's id is what later calls send back as "id".
        r?.let { result.success(it.id) }
    }

    private fun handleRecorderCall(call: MethodCall, result: MethodChannel.Result) {
        val id = call.argument<Number>("id")?.toInt() ?: throw InvalidArgumentException("id", "null")
        // The lookup runs before the method switch, so an unknown method with a bad id answers
        // with the not-found error, not notImplemented.
        val r = recorder?.find(id) ?: throw RecorderNotFoundException(id)
        try {
            // IllegalStateException answers with 1003; other errors reach onMethodCall(), which answers with
            // the RecorderException code or 1016.
            when (call.method) {
                "state" -> result.success(r.state.name.lowercase())
                "duration" -> result.success(r.duration)
                "start" -> {
                    r.start()
                    result.success(null)
                    service?.updateDescription(r.description)
                }
                "stop" -> {
                    r.stop()
                    result.success(null)
                }
                "setCaptureSpectrumEnabled" -> {
                    val enabled = call.argument<Any>("enabled")
                    // Only a Boolean true enables capture; a missing, null or other value disables
                    // it.
                    r.setCaptureSpectrumEnabled(enabled == true)
                    result.success(null)
                }
                "pause" -> {
                    r.pause()
                    result.success(null)
                }
                "destroy" -> {
                    r.release()
                    recorder?.remove(id)

                    // Comparing with false means a null manager skips stopping the service.
                    if (recorder?.hasRecorders() == false) {
                        stopService()
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch(ex: IllegalStateException) {
            result.error("1003", ex.message, null)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when(call.method) {
                "create" -> {
                    // Checked again when a held create is replayed, and a refusal returns before
                    // anything is queued.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        result.error("1004", null, null)
                        return
                    }

                    // The recorder is created once the service is bound
                    if (service == null) {
                        val earlier = pendingAction
                        // Wrapping the earlier action keeps arrival order: with two held creates,
                        // the first runs, then the second.
                        pendingAction = { earlier?.invoke(); onMethodCall(call, result) }
                        startService()
                        return
                    }

                    createRecorder(call, result)
                }
                else -> handleRecorderCall(call, result)
            }
        } catch(ex: RecorderException) {
            result.error(ex.code, ex.message, null)
        } catch(ex: Exception) {
            // Log.wtf records the exception at the highest severity before answering.
            Log.wtf("AudioRecorderPlugin", ex)
            result.error("1016", ex.message, null)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        recorder?.releaseAll()
        // A create still waiting for the binding has bound and started the service already.
        if (pendingAction != null) {
            pendingAction = null
            // Here service is still null, so stopService would skip; these calls undo startService
            // directly.
            context.unbindService(connection)
            context.stopService(serviceIntent)
        }
        stopService()
    }

    private fun startService() {
        // Starting it as a foreground service lets it outlive the binding; bindService then
        // reports the binder through onServiceConnected later, not during this call.
        ContextCompat.startForegroundService(context, serviceIntent)
        context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)
    }

    private fun stopService() {
        try {
            if (service != null) {
                context.unbindService(connection)
                // Clearing it makes a second call, such as destroy followed by detach, do nothing.
                service = null
                context.stopService(serviceIntent)
            }
        } catch (e: Exception) {
            // failures while stopping the service are ignored
        }
    }
}
