/*
 * Stand-in for the phone's audio output: a Robolectric shadow of AudioTrack that takes 16-bit
 * writes, which the stock ShadowAudioTrack does not. The samples go on as little-endian bytes to
 * the stock byte write, so its data listeners see them. Registered for every run by shadows= in
 * src/test/resources/robolectric.properties.
 */
package stubs.phone

import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class AudioOut : ShadowAudioTrack() {

    /** Answers the count in samples, as the phone does. */
    @Implementation
    protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int,
                                     format: Int, isBlocking: Boolean): Int {
        val bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts)
        native_write_byte(bytes.array(), 0, bytes.capacity(), format, isBlocking)
        return sizeInShorts
    }
}
