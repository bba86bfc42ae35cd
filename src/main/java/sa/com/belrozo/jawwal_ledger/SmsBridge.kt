/*
 * Answers method calls from Dart for SMS permission, inbox reads, USSD dialling, sharing and
 * keeping the screen on. It also streams the sender addresses of incoming SMS over an event
 * channel. Inbox queries run on a single background thread, and their replies are posted back to
 * the main looper. A permission request parks its Result in pendingPermission until the activity
 * forwards the matching request code to onRequestPermissionsResult. The broadcast receiver exists
 * only between onListen and onCancel, and dispose must be called to unregister it and stop the
 * executor.
 */
package sa.com.belrozo.jawwal_ledger

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.view.WindowManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Reads the device's own SMS inbox on demand and reports the senders of
 * newly received messages.
 */
class SmsBridge(
    private val activity: Activity,
    messenger: BinaryMessenger,
) : MethodCallHandler, StreamHandler {

    /**
     * Non-null only while Dart listens on the event channel; onCancel uses it to unregister.
     */
    private var receiver: BroadcastReceiver? = null
    /**
     * One worker thread, so inbox reads stay off the main thread and finish in the order they were
     * asked for.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Replies to Flutter are posted here so they go out on the main thread, not on the worker.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * At most one permission request waits for an answer; it is filled and cleared when the
     * matching result arrives.
     */
    private var pendingPermission: Result? = null

    init {
        MethodChannel(messenger, "jawwal_ledger/sms")
            .setMethodCallHandler(this)
        EventChannel(messenger, "jawwal_ledger/sms_received")
            .setStreamHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "hasPermission" -> result.success(hasPermission())
            "setKeepScreenOn" -> {
                // Only an explicit true keeps the screen on; anything else clears it.
                if (call.arguments == true) {
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                result.success(null)
            }
            "share" -> share(
                call.argument<String>("text"),
                call.argument<String>("subject"),
                result,
            )
            "dial" -> dial(call.argument<String>("code"), result)
            "requestPermission" -> requestPermission(result)
            "readInbox" -> {
                // Dart integers may arrive as Int or Long, so the value is read as Number. A
                // missing afterId becomes 0, which means every message with a positive id.
                val afterId = call.argument<Number>("afterId")?.toLong() ?: 0L
                // An empty or missing list turns the sender filter off.
                val senders = call.argument<List<String>>("senders") ?: emptyList()
                readInbox(afterId, senders, result)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Hands the USSD digits to the system dialler, which shows them for
     * the user to confirm.
     */
    private fun dial(code: String?, result: Result) {
        if (code.isNullOrBlank()) {
            result.error("no_code", "nothing to dial", null)
            return
        }
        try {
            // Uri.encode percent-encodes characters such as '#' so they stay in the number instead
            // of starting a URI fragment. ACTION_DIAL only fills in the dialler and needs no call
            // permission.
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(code)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
            result.success(true)
        } catch (e: Exception) {
            // A device with no dialler app ends up here, for example as ActivityNotFoundException
            // from startActivity.
            result.error("no_dialler", e.message, null)
        }
    }

    /**
     * Offers the system share sheet for raw ledger text.
     */
    private fun share(text: String?, subject: String?, result: Result) {
        if (text.isNullOrBlank()) {
            result.error("no_text", "nothing to share", null)
            return
        }
        try {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
                if (!subject.isNullOrBlank()) putExtra(Intent.EXTRA_SUBJECT, subject)
            }
            // A null subject gives the fixed chooser title. A blank but non-null subject is used
            // as the title as it stands, while being left out of EXTRA_SUBJECT.
            val chooser = Intent.createChooser(intent, subject ?: "مشاركة")
            activity.startActivity(chooser)
            result.success(true)
        } catch (e: Exception) {
            result.error("no_target", e.message, null)
        }
    }

    /**
     * True only when both READ_SMS and RECEIVE_SMS are granted; holding one without the other
     * counts as no permission.
     */
    private fun hasPermission(): Boolean =
        PERMISSIONS.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    private fun requestPermission(result: Result) {
        if (hasPermission()) {
            result.success(true); return
        }
        // A request still waiting is answered false before it is replaced, so every Result gets
        // exactly one reply.
        pendingPermission?.success(false)
        pendingPermission = result
        activity.requestPermissions(PERMISSIONS, PERMISSION_REQUEST)
    }

    /**
     * Returns true when the request code is this bridge's own, telling the activity the result was
     * consumed.
     */
    fun onRequestPermissionsResult(requestCode: Int): Boolean {
        if (requestCode != PERMISSION_REQUEST) return false
        // Rechecks both permissions rather than reading the grant results, so a partial grant
        // answers false.
        pendingPermission?.success(hasPermission())
        pendingPermission = null
        return true
    }

    /**
     * Every inbox SMS newer than [afterId], oldest-first, filtered by
     * sender address when [senders] is not empty.
     */
    private fun readInbox(afterId: Long, senders: List<String>, result: Result) {
        if (!hasPermission()) {
            result.error("permission", "READ_SMS not granted", null)
            return
        }
        io.execute {
            try {
                // Example: afterId 57 with senders ["A", "B"] gives "_id > ? AND (address LIKE ?
                // OR address LIKE ?)" with arguments ["57", "A", "B"]. Each sender is used as a
                // LIKE pattern, so '%' or '_' in it act as wildcards.
                val where = buildString {
                    append("_id > ?")
                    if (senders.isNotEmpty()) {
                        append(" AND (")
                        append(senders.joinToString(" OR ") { "address LIKE ?" })
                        append(")")
                    }
                }
                // afterId must come first because its placeholder is first in the clause; the
                // senders follow in the same order as their LIKE terms.
                val args = mutableListOf(afterId.toString())
                args.addAll(senders)
                val out = mutableListOf<Map<String, Any?>>()
                // A null cursor is skipped and an empty list is returned. use closes the cursor
                // even if a read throws.
                activity.contentResolver.query(
                    Telephony.Sms.Inbox.CONTENT_URI,
                    arrayOf(
                        Telephony.Sms._ID,
                        Telephony.Sms.ADDRESS,
                        Telephony.Sms.BODY,
                        Telephony.Sms.DATE,
                    ),
                    where,
                    args.toTypedArray(),
                    "${Telephony.Sms._ID} ASC",
                )?.use { c ->
                    while (c.moveToNext()) {
                        // Column indexes follow the projection order: 0 id, 1 address, 2 body, 3
                        // date.
                        out.add(mapOf(
                            "id" to c.getLong(0),
                            "address" to c.getString(1),
                            "body" to c.getString(2),
                            "date" to c.getLong(3),
                        ))
                    }
                }
                main.post { result.success(out) }
            } catch (e: Exception) {
                // Any failure in the query or the cursor reads is reported as read_failed instead
                // of escaping the worker thread.
                main.post { result.error("read_failed", e.message, null) }
            }
        }
    }

    // ---- Instant path -------------------------------------------------

    override fun onListen(arguments: Any?, events: EventSink) {
        // Only addresses are sent as events; message bodies are fetched through readInbox.
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
                // A long SMS arrives as several PDUs; report each sender once.
                messages.mapNotNull { it.originatingAddress }
                    .distinct()
                    .forEach { events.success(it) }
            }
        }
        val filter = IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
        // Only senders holding BROADCAST_SMS can reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The overload taking a flags argument is used from API 33. RECEIVER_EXPORTED lets the
            // broadcast arrive from the system, outside this app.
            activity.registerReceiver(
                r, filter, Manifest.permission.BROADCAST_SMS,
                null, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            activity.registerReceiver(
                r, filter, Manifest.permission.BROADCAST_SMS, null)
        }
        receiver = r
    }

    override fun onCancel(arguments: Any?) {
        // Clearing receiver makes a second onCancel, such as the one from dispose, do nothing.
        receiver?.let { activity.unregisterReceiver(it) }
        receiver = null
    }

    fun dispose() {
        onCancel(null)
        // shutdown lets an already queued read run to the end but accepts no new work.
        io.shutdown()
    }

    private companion object {
        /**
         * Request code checked in onRequestPermissionsResult to pick out this bridge's own
         * request.
         */
        const val PERMISSION_REQUEST = 4207
        val PERMISSIONS = arrayOf(
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS,
        )
    }
}
