// Stand-in for the Flutter engine's side of the channels: it delivers a method call to the handler
// set on a channel name and hands its reply on, and listens on event channels.
package io.flutter.plugin.common

class LocalMessenger : BinaryMessenger {
    private val handlers = HashMap<String, Any>()

    /** Called with the channel's name whenever a stream handler is set on it. */
    var onStreamHandlerSet: ((String) -> Unit)? = null

    override fun setMessageHandler(channel: String, handler: Any?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        if (handler is EventChannel.StreamHandler) onStreamHandlerSet?.invoke(channel)
    }

    /** Delivers a call to [channel]'s handler; a channel with none answers notImplemented, as Flutter does. */
    fun invoke(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel] as? MethodChannel.MethodCallHandler
            ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }

    /** Starts listening on [channel]; false when no stream handler is set on it. */
    fun listen(channel: String, sink: EventChannel.EventSink, arguments: Any? = null): Boolean {
        val handler = handlers[channel] as? EventChannel.StreamHandler ?: return false
        handler.onListen(arguments, sink)
        return true
    }

    /** Stops listening on [channel]. */
    fun cancel(channel: String, arguments: Any? = null) {
        (handlers[channel] as? EventChannel.StreamHandler)?.onCancel(arguments)
    }
}
