/*
 * Records every AudioTrack byte write through the stock shadow's data listener and plays cues over
 * the till sound channel. It then checks that each cue's track was written once and released on
 * destroy.
 */
package sa.com.belrozo.jawwal_ledger

import android.media.AudioTrack
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class TillSoundTest {

    @Test
    fun cuesPlayFromStaticTracksBuiltOnceAndReleasedOnDestroy() {
        val writes = ArrayList<Pair<AudioTrack, Int>>()
        ShadowAudioTrack.addAudioDataListener { track, data, _ -> writes.add(track to data.size) }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val messenger = controller.get().messenger
        assertEquals(true, messenger.call(TILL_SOUND, "ok").await())
        assertEquals(true, messenger.call(TILL_SOUND, "no").await())
        assertEquals(true, messenger.call(TILL_SOUND, "ok").await())
        // There are two writes for three plays because the second ok reuses its track. Sizes are
        // bytes, since AudioOut forwards each sample as two bytes.
        assertEquals(listOf(7056, 23372), writes.map { it.second })
        assertEquals("notImplemented", messenger.call(TILL_SOUND, "beep").await())

        controller.destroy()
        // Both written tracks are uninitialized after destroy, the state of a released track.
        assertEquals(listOf(AudioTrack.STATE_UNINITIALIZED, AudioTrack.STATE_UNINITIALIZED), writes.map { it.first.state })
    }
}
