/*
 * Stand-in for the Flutter engine's binary messenger. It keeps each channel's handler by name and
 * lets the Dart side (the start example or a test) call them directly, with no byte codec.
 */
package io.flutter.plugin.common

class BinaryMessenger {

    private val handlers = HashMap<String, Any>()

    /** Called by MethodChannel and EventChannel; a null handler removes the channel's handler. */
    internal fun setHandler(channel: String, handler: Any?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Dart's invokeMethod: notImplemented when the channel has no method handler. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel] as? MethodChannel.MethodCallHandler
        if (handler == null) result.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), result)
    }

    /** Dart's receiveBroadcastStream().listen. */
    fun listen(channel: String, arguments: Any?, sink: EventChannel.EventSink) {
        (handlers[channel] as? EventChannel.StreamHandler)?.onListen(arguments, sink)
    }

    /** Dart's cancel of that subscription. */
    fun cancel(channel: String, arguments: Any?) {
        (handlers[channel] as? EventChannel.StreamHandler)?.onCancel(arguments)
    }
}
