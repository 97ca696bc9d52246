/*
 * MicStandIn — a stand-in for the microphone under Robolectric, NOT a recorder. Reads give
 * silence (16-bit PCM zeros) at the record's own sample rate and channel count, paced to real
 * time, so an AudioRecord loop runs as fast as it would on a phone. Robolectric's ShadowAudioRecord
 * answers every read at once, which lets such a loop spin.
 * Registered for every test in src/test/resources/robolectric.properties.
 */
package stubs;

import android.media.AudioRecord;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AudioRecord.class)
public class MicStandIn {
    @RealObject private AudioRecord record;
    private long startNs = -1;
    private long bytes;

    @Implementation
    protected int native_read_in_byte_array(byte[] b, int offset, int size, boolean blocking) {
        if (startNs < 0) startNs = System.nanoTime();
        Arrays.fill(b, offset, offset + size, (byte) 0);
        bytes += size;
        long frames = bytes / 2 / Math.max(1, record.getChannelCount());
        long waitMs = (startNs + frames * 1_000_000_000L / record.getSampleRate() - System.nanoTime()) / 1_000_000;
        if (waitMs > 0) try { Thread.sleep(waitMs); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        return size;
    }
}
