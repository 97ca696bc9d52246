/*
 * ExtractorStandIn — a stand-in for the phone's mp4 extractor (MediaExtractor) under Robolectric,
 * NOT an mp4 reader. setDataSource(path) reads the plain layout that MuxerStandIn writes: the
 * tracks' formats as they were given, and the samples of the selected tracks in the order they
 * were written, a key frame flagged SAMPLE_FLAG_SYNC. A file not in that layout has no tracks.
 * Robolectric's own MediaExtractor only knows tracks that a test registers.
 * Registered for every test in src/test/resources/robolectric.properties.
 */
package stubs;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class ExtractorStandIn {
    private static class Sample {
        int track, flags;
        long timeUs;
        byte[] data;
    }

    private final List<MediaFormat> formats = new ArrayList<>();
    private final List<Sample> samples = new ArrayList<>();
    private final Set<Integer> selected = new HashSet<>();
    /** The index in samples from which the current sample (of a selected track) is looked for. */
    private int at;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(Paths.get(path))));
        if (in.available() < 4 || in.readInt() != MuxerStandIn.MAGIC) return;
        for (int t = in.readInt(); t > 0; t--) {
            MediaFormat f = new MediaFormat();
            for (int n = in.readInt(); n > 0; n--) {
                String k = in.readUTF();
                switch (in.readByte()) {
                    case MediaFormat.TYPE_INTEGER: f.setInteger(k, in.readInt()); break;
                    case MediaFormat.TYPE_LONG: f.setLong(k, in.readLong()); break;
                    case MediaFormat.TYPE_FLOAT: f.setFloat(k, in.readFloat()); break;
                    case MediaFormat.TYPE_STRING: f.setString(k, in.readUTF()); break;
                    case MediaFormat.TYPE_BYTE_BUFFER: f.setByteBuffer(k, ByteBuffer.wrap(in.readNBytes(in.readInt()))); break;
                }
            }
            formats.add(f);
        }
        while (in.available() > 0) {
            Sample s = new Sample();
            s.track = in.readInt();
            s.timeUs = in.readLong();
            s.flags = in.readInt();
            s.data = in.readNBytes(in.readInt());
            samples.add(s);
        }
    }

    @Implementation
    protected int getTrackCount() {
        return formats.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int track) {
        return new MediaFormat(formats.get(track));
    }

    @Implementation
    protected void selectTrack(int track) {
        selected.add(track);
    }

    @Implementation
    protected int readSampleData(ByteBuffer buf, int offset) {
        Sample s = current();
        if (s == null) return -1;
        ByteBuffer d = buf.duplicate();
        d.clear();
        d.position(offset);
        d.put(s.data);
        buf.limit(offset + s.data.length);
        buf.position(offset);
        return s.data.length;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        Sample s = current();
        return s == null ? -1 : s.track;
    }

    @Implementation
    protected long getSampleTime() {
        Sample s = current();
        return s == null ? -1 : s.timeUs;
    }

    @Implementation
    protected int getSampleFlags() {
        Sample s = current();
        if (s == null) return -1;
        return (s.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected boolean advance() {
        if (current() == null) return false;
        at++;
        return current() != null;
    }

    @Implementation
    protected void release() {
        formats.clear();
        samples.clear();
    }

    /** The first sample from at on that belongs to a selected track; at moves up to it. */
    private Sample current() {
        while (at < samples.size() && !selected.contains(samples.get(at).track)) at++;
        return at < samples.size() ? samples.get(at) : null;
    }
}
