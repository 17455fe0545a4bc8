// Stand-in for Flutter's io.flutter.plugin.common.EventChannel, which no registry serves.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    /**
     * Registers the handler itself, unlike Flutter, which wraps it with codec decoding.
     */
    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)

        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any)

        fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?)

        fun endOfStream()
    }
}
