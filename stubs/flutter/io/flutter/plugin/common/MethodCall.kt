/*
 * Stand-in for the Flutter engine's method call: a method name and its decoded arguments.
 */
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {

    /** The value under [key] when the arguments are a Map; null when there are none. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}
