// Stand-in for Flutter's io.flutter.plugin.common (BinaryMessenger, MethodChannel, MethodCall,
// StandardMessageCodec): calls travel as MethodCall objects instead of encoded bytes. A channel's
// handler is reached through its messenger by channel name; invokeMethod goes to whoever listens
// on the Dart side of the messenger.
package io.flutter.plugin.common

interface BinaryMessenger {
    /** Sets, or clears with null, the handler that answers Dart's calls on [channel]. */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** Sends a call from the app to the Dart side of [channel]. */
    fun send(channel: String, call: MethodCall)
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    /**
     * Flutter's invokeMethod also has an overload that takes a Result for Dart's reply; this one
     * only sends.
     */
    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, MethodCall(method, arguments))
}

/**
 * argument() here throws on JSONObject arguments, which Flutter's MethodCall reads with opt.
 */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The value under [key] when the arguments are a map, null when there are none. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class StandardMessageCodec private constructor() {
    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
    }
}
