/*
 * Stand-in for the Flutter engine's Dart executor: it only holds the binary messenger.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
