/*
 * The start: launches MainActivity as Android does, then plays the Dart side over its engine's
 * messenger and prints what each call answers. Run it with mvn -B test -Dtest=StartExample.
 */
package sa.com.belrozo.jawwal_ledger

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val messenger = controller.get().messenger
        fun show(channel: String, method: String, arguments: Any? = null) =
            println("$channel $method $arguments -> ${messenger.call(channel, method, arguments).await()}")
        show(SMS, "hasPermission")
        show(TILL_SOUND, "ok")
        controller.destroy()
    }
}
