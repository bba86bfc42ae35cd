/*
 * Drives the SMS channel of a live MainActivity the way Dart would: each test calls a method over
 * the engine's messenger and checks the reply, the started intent, the window flags or the sender
 * events. JUnit makes a new instance per test, so each starts from a fresh activity with no
 * granted permissions. Grants go through the application shadow, and inbox tests first register
 * the SmsStore provider and fill it.
 */
package sa.com.belrozo.jawwal_ledger

import android.Manifest.permission.BROADCAST_SMS
import android.Manifest.permission.READ_SMS
import android.Manifest.permission.RECEIVE_SMS
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.provider.Telephony
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import java.util.HexFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.phone.SmsStore

@RunWith(RobolectricTestRunner::class)
class SmsBridgeTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val app = shadowOf(activity.application)

    private fun call(method: String, arguments: Any? = null) = activity.messenger.call(SMS, method, arguments)

    @Test
    fun hasPermissionNeedsBothSmsPermissions() {
        app.grantPermissions(READ_SMS)
        // READ_SMS alone is not enough; the answer turns true only once RECEIVE_SMS is also
        // granted.
        assertEquals(false, call("hasPermission").await())
        app.grantPermissions(RECEIVE_SMS)
        assertEquals(true, call("hasPermission").await())
    }

    @Test
    fun requestPermissionAnswersWhenTheActivityGetsTheResult() {
        val request = call("requestPermission")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(4207, asked.requestCode)
        assertEquals(listOf(READ_SMS, RECEIVE_SMS), asked.requestedPermissions.toList())
        // The reply is held back until the activity gets the permission result.
        assertTrue(request.answers.isEmpty())

        app.grantPermissions(READ_SMS, RECEIVE_SMS)
        activity.onRequestPermissionsResult(4207, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertEquals(listOf(true), request.answers)
        // With both granted, a fresh request answers true at once, without waiting for a result.
        assertEquals(listOf(true), call("requestPermission").answers)
    }

    @Test
    fun secondPermissionRequestAnswersTheFirstFalse() {
        val first = call("requestPermission")
        val second = call("requestPermission")
        assertEquals(listOf(false), first.answers)
        // Android cancels a request made while its dialog is up, with a result at once.
        assertEquals(listOf(false), second.answers)
    }

    @Test
    fun readInboxGivesTheSendersNewerMessagesOldestFirst() {
        Robolectric.setupContentProvider(SmsStore::class.java, "sms")
        // Rows get ids 1 to 5 in this order, since the store's table has an INTEGER PRIMARY KEY in
        // a fresh database; bodies run m0 to m4 and dates 1000 to 1004.
        for ((i, address) in listOf("BANK", "STC", "MOBILY", "BANK", "STC").withIndex()) {
            activity.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, ContentValues().apply {
                put("address", address); put("body", "m$i"); put("date", 1000L + i)
            })
        }
        // Nothing is granted yet, so the read is refused with the permission code.
        assertEquals("error permission", call("readInbox", mapOf("afterId" to 0)).await())

        app.grantPermissions(READ_SMS, RECEIVE_SMS)
        // afterId 1 drops id 1, and the sender at id 3 matches neither filter. ST_ matches the
        // three-letter sender at ids 2 and 5, the underscore standing for any one character. The
        // rest come back oldest first, with ids and dates as Longs.
        assertEquals(
            listOf(
                mapOf("id" to 2L, "address" to "STC", "body" to "m1", "date" to 1001L),
                mapOf("id" to 4L, "address" to "BANK", "body" to "m3", "date" to 1003L),
                mapOf("id" to 5L, "address" to "STC", "body" to "m4", "date" to 1004L),
            ),
            call("readInbox", mapOf("afterId" to 1, "senders" to listOf("BANK", "ST_"))).await(),
        )
        // Without senders no filter applies, so every row after id 3 comes back.
        val all = call("readInbox", mapOf("afterId" to 3L)).await() as List<*>
        assertEquals(listOf(4L, 5L), all.map { (it as Map<*, *>)["id"] })
        // A sender that is no string makes the query's arguments fail on the worker.
        assertEquals("error read_failed", call("readInbox", mapOf("senders" to listOf(966))).await())
    }

    @Test
    fun dialHandsTheEncodedCodeToTheDialler() {
        assertEquals(true, call("dial", mapOf("code" to "*100#")).await())
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The # is percent-encoded in the tel: URI, giving %23.
        assertEquals("tel:*100%23", dial.dataString)
        assertTrue(dial.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // A code that is only whitespace counts as no code.
        assertEquals("error no_code", call("dial", mapOf("code" to " ")).await())
        // With activity checks on, Robolectric fails to start an intent that no activity resolves,
        // so the same call now reports no_dialler.
        app.checkActivities(true)
        assertEquals("error no_dialler", call("dial", mapOf("code" to "*100#")).await())
    }

    @Test
    fun shareOffersAChooserForPlainText() {
        assertEquals(true, call("share", mapOf("text" to "ledger", "subject" to "June")).await())
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The subject argument serves both as the chooser's title and as the SEND intent's
        // subject.
        assertEquals("June", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("ledger", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("June", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("error no_text", call("share", mapOf("text" to "")).await())
        app.checkActivities(true)
        // As with dial, with no resolving activity the share answers no_target.
        assertEquals("error no_target", call("share", mapOf("text" to "ledger")).await())
    }

    @Test
    fun setKeepScreenOnSetsAndClearsTheWindowFlag() {
        // The flag is read without awaiting the reply, so the window must change within the call
        // itself.
        call("setKeepScreenOn", true)
        assertTrue(activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        call("setKeepScreenOn", false)
        assertEquals(0, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun incomingSmsSendersStreamWhileListenedTo() {
        val senders = ArrayList<Any?>()
        activity.messenger.listen(SMS_RECEIVED, null) { senders.add(it) }
        app.grantPermissions(BROADCAST_SMS)
        // The two halves of one message give one sender event, so three PDUs yield two senders.
        deliver(FIRST_HALF, SECOND_HALF)
        deliver(OTHER_SENDER)
        assertEquals(listOf("+966501234567", "+966507654321"), senders)

        activity.messenger.cancel(SMS_RECEIVED, null)
        deliver(OTHER_SENDER)
        assertEquals(2, senders.size)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", call("sendSms").await())
    }

    /**
     * Sends an SMS_RECEIVED broadcast carrying the hex PDUs as byte arrays in 3GPP format. It then
     * idles the main looper so the registered receiver runs before the caller asserts.
     */
    private fun deliver(vararg pdus: String) {
        activity.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", pdus.map { HexFormat.of().parseHex(it) }.toTypedArray<Any>())
            .putExtra("format", "3gpp"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private companion object {
        // SMS-DELIVER PDUs: no SMSC, sender +966501234567 or +966507654321, sent 2026-12-16 12:00.
        // The two halves of one message carry a concatenation header (8-bit data, reference 1).
        const val FIRST_HALF = "00440C9169561032547600046221612100000007050003010201" + "41"
        const val SECOND_HALF = "00440C9169561032547600046221612100000007050003010202" + "42"
        const val OTHER_SENDER = "00040C9169567056341200006221612100000001" + "41"
    }
}
