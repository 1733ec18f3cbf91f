// Stand-in for the Flutter embedding's FlutterEngine (the host; no registry here serves it).
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Built with no Context here, unlike Flutter's FlutterEngine, whose constructors all need one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
