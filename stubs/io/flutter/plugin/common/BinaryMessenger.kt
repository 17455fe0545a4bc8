// Stand-in for the Flutter engine's messenger (io.flutter.plugin.common.BinaryMessenger), which no
// registry serves. Channels register their handler object under their name; LocalMessenger is the
// host side that delivers calls to those handlers. No message encoding.
package io.flutter.plugin.common

interface BinaryMessenger {
    /** Sets, or clears with null, the handler of [channel]: a MethodCallHandler or a StreamHandler. */
    fun setMessageHandler(channel: String, handler: Any?)
}
