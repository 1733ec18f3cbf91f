// Stand-in for the Flutter embedding's DartExecutor (the host; no registry here serves it).
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
