/*
 * Launches MainActivity through Robolectric and checks both its channels and its manifest. The
 * channels answer while the activity lives, and the SMS receiver exists once something listens.
 * After destroy the receiver is gone and calls go unanswered.
 */
package sa.com.belrozo.jawwal_ledger

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Telephony
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startRegistersTheBridgesFromTheAppsManifestAndDestroyDisposesThem() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Taken before destroy, because the engine is dropped then and reading activity.messenger
        // afterwards would fail on the null engine.
        val messenger = activity.messenger
        assertEquals(false, messenger.call(SMS, "hasPermission").await())
        assertEquals(true, messenger.call(TILL_SOUND, "ok").await())
        // An empty listener, so that the receiver count below is taken while something listens.
        messenger.listen(SMS_RECEIVED, null) {}
        val app = shadowOf(activity.application)
        fun smsReceivers() = app.registeredReceivers.count { it.intentFilter.hasAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION) }
        assertEquals(1, smsReceivers())

        assertEquals("sa.com.belrozo.jawwal_ledger", activity.packageName)
        assertEquals(R.style.LaunchTheme, activity.themeResId)
        val pm = activity.packageManager
        val meta = pm.getActivityInfo(activity.componentName, PackageManager.GET_META_DATA).metaData
        assertEquals(R.style.NormalTheme, meta.getInt("io.flutter.embedding.android.NormalTheme"))
        assertEquals(R.mipmap.ic_launcher, activity.applicationInfo.icon)
        val declared = pm.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        assertTrue(declared!!.toList().containsAll(listOf(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS)))

        controller.pause().stop().destroy()
        assertEquals(0, smsReceivers())
        // The captured messenger has no handler left, so it answers notImplemented.
        assertEquals("notImplemented", messenger.call(TILL_SOUND, "ok").await())
    }
}
