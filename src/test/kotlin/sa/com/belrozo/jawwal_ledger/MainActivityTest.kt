package sa.com.belrozo.jawwal_ledger

import android.provider.Telephony
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startRegistersTheBridgesAndDestroyDisposesThem() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val messenger = activity.messenger
        assertEquals(false, messenger.call(SMS, "hasPermission").await())
        assertEquals(1, messenger.call(TILL_SOUND, "ok").answers.size)
        messenger.listen(SMS_RECEIVED, null) {}
        val app = shadowOf(activity.application)
        fun smsReceivers() = app.registeredReceivers.count { it.intentFilter.hasAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION) }
        assertEquals(1, smsReceivers())

        controller.pause().stop().destroy()
        assertEquals(0, smsReceivers())
        assertEquals("notImplemented", messenger.call(TILL_SOUND, "ok").await())
    }
}
