// Stand-in for the Flutter embedding's MethodCall (the host; no registry here serves it).
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /** Reads one argument from a map of arguments; null when there are none. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}
