/*
 * Connects the Bluetooth LE plug-in to the engine. On attach it builds one BluetoothLeManager with
 * two notifiers, three method handlers that share it, and four event channels. Each method call
 * goes to the first handler whose isSupported accepts it. If two handlers accept the same call,
 * their order in the list decides which one runs. A call that no handler accepts is answered
 * notImplemented.
 */
package app.bluetooth

import app.ble.bridge.CharacteristicNotifier
import app.ble.bridge.ConnectionNotifier
import app.ble.bridge.EnabledBridge
import app.ble.bridge.ScanResultBridge
import app.ble.manager.BluetoothLeManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The Bluetooth LE plug-in: each call on `com.spled.bluetooth` goes to the handler that supports
 * it, and the bridges send their events on the channels beside it.
 */
class BluetoothPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var handlers: List<MethodHandlerBase>

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val context = binding.applicationContext
        val messenger = binding.binaryMessenger
        // The same notifier instances go to the manager and, below, to their event channels, so
        // both ends share one object.
        val connectionNotifier = ConnectionNotifier()
        val characteristicNotifier = CharacteristicNotifier()
        val manager = BluetoothLeManager(context, connectionNotifier, characteristicNotifier)
        handlers = listOf(
            AdapterStateHandler(manager),
            DiscoveryMethodHandler(manager),
            DeviceMethodHandler(context, manager)
        )
        channel = MethodChannel(messenger, "com.spled.bluetooth")
        channel.setMethodCallHandler(this)
        EventChannel(messenger, "com.spled.bluetooth/scan_result").setStreamHandler(ScanResultBridge(manager))
        EventChannel(messenger, "com.spled.bluetooth/adapter_state").setStreamHandler(EnabledBridge(manager))
        EventChannel(messenger, "com.spled.bluetooth/connection_state").setStreamHandler(connectionNotifier)
        EventChannel(messenger, "com.spled.bluetooth/characteristic_value").setStreamHandler(characteristicNotifier)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // firstOrNull picks at most one handler, so the handler list's order is the priority
        // order.
        handlers.firstOrNull { it.isSupported(call) }?.onMethodCall(call, result) ?: result.notImplemented()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the method handler is cleared. The event channels keep their stream handlers.
        channel.setMethodCallHandler(null)
    }
}
