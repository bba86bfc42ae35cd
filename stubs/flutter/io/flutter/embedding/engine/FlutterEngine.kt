/*
 * Stand-in for the Flutter engine: it only holds the Dart executor whose messenger the channels use.
 */
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
