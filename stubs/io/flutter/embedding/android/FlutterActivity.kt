// Stand-in for the Flutter embedding's FlutterActivity (the host; no registry here serves it).
// It creates the engine when the activity is created and lets the subclass configure it.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    /** The engine this activity runs, through which the Dart side reaches its channels. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /**
     * Empty here, unlike Flutter's FlutterActivity, whose default registers the generated plugins.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    }
}
