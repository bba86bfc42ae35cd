/*
 * Builds the SMS and till-sound bridges on the engine's binary messenger when Flutter configures
 * the engine. It disposes of both when the engine is cleaned up, and offers permission results to
 * the SMS bridge before super.
 */
package sa.com.belrozo.jawwal_ledger

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * Hosts the Flutter engine and registers the native bridges the ledger
 * cannot do from pure Dart: SMS access and the till sound.
 */
class MainActivity : FlutterActivity() {

    private var sms: SmsBridge? = null
    private var sound: TillSound? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        sms = SmsBridge(this, messenger)
        sound = TillSound(messenger)
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        sms?.dispose()
        sms = null
        sound?.dispose()
        sound = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // The bridge answers true only for its own request code. A null bridge yields null, which
        // is not true, so the result falls through to super.
        if (sms?.onRequestPermissionsResult(requestCode) == true) return
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
