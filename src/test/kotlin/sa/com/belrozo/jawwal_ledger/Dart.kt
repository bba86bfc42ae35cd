/*
 * The Dart side of the channels, as the start example and the tests play it over the engine's
 * messenger.
 */
package sa.com.belrozo.jawwal_ledger

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

const val SMS = "jawwal_ledger/sms"
const val SMS_RECEIVED = "jawwal_ledger/sms_received"
const val TILL_SOUND = "jawwal_ledger/till_sound"

/** Every reply a call got: success's value, "error <code>" or "notImplemented". */
class Reply : MethodChannel.Result {
    val answers = ArrayList<Any?>()

    override fun success(result: Any?) { answers.add(result) }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answers.add("error $errorCode")
    }

    override fun notImplemented() { answers.add("notImplemented") }

    /** The one reply, after idling the main looper until it comes, for at most five seconds. */
    fun await(): Any? {
        val end = System.currentTimeMillis() + 5000
        while (answers.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return answers.single()
    }
}

val MainActivity.messenger: BinaryMessenger get() = flutterEngine!!.dartExecutor.binaryMessenger

fun BinaryMessenger.call(channel: String, method: String, arguments: Any? = null) =
    Reply().also { invokeMethod(channel, method, arguments, it) }
