// Stand-in for the Flutter embedding's BinaryMessenger (the host; no registry here serves it).
// Calls pass as objects rather than encoded bytes: this is where the Dart side's calls arrive.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Sends a call from the Dart side; a channel with no handler answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
