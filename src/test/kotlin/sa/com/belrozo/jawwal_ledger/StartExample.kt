/*
 * The start: launches MainActivity as Android does, then plays the Dart side over its engine's
 * messenger and prints what each call answers. Run it with mvn -B test -Dtest=StartExample.
 */
package sa.com.belrozo.jawwal_ledger

import android.Manifest
import android.content.ContentValues
import android.provider.Telephony
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.phone.SmsStore

@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        // The provider must be registered before the inserts below, which reach it through the
        // application's content resolver.
        Robolectric.setupContentProvider(SmsStore::class.java, "sms")
        val app = RuntimeEnvironment.getApplication()
        // The three rows get ids 1 to 3, two of them from the BANK sender.
        for ((address, body) in listOf("BANK" to "Paid 120 SAR", "STC" to "Balance 35 SAR", "BANK" to "Paid 40 SAR")) {
            app.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, ContentValues().apply {
                put("address", address); put("body", body); put("date", System.currentTimeMillis())
            })
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val messenger = controller.get().messenger
        fun show(channel: String, method: String, arguments: Any? = null) =
            println("$channel $method $arguments -> ${messenger.call(channel, method, arguments).await()}")
        // No permissions are granted yet, so this prints false.
        show(SMS, "hasPermission")
        show(TILL_SOUND, "ok")
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS)
        // afterId 0 leaves every row in, and the sender filter keeps the two BANK messages, ids 1
        // and 3.
        show(SMS, "readInbox", mapOf("afterId" to 0, "senders" to listOf("BANK")))
        // Destroy lets the activity clean up its engine's channels.
        controller.destroy()
    }
}
