/*
 * MuxerStandIn — a stand-in for the phone's mp4 muxer (MediaMuxer) under Robolectric, NOT an mp4
 * writer. Robolectric's own MediaMuxer writes only the bare sample bytes, which nothing can read
 * back. This one remembers each added track's MediaFormat (csd-0/csd-1 included) and each sample
 * (track, presentation time, flags, bytes), and stop (or release while started) writes them to the
 * file in a plain layout of its own, which ExtractorStandIn reads back:
 *   MAGIC, track count, per track its format's entries (key, type, value),
 *   then per sample: track, time in us, flags, size, bytes.
 * Registered for every test in src/test/resources/robolectric.properties.
 */
package stubs;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMuxer.class)
public class MuxerStandIn {
    static final int MAGIC = 0x4d585331;   // "MXS1"
    private String path;
    private final List<MediaFormat> formats = new ArrayList<>();
    private final ByteArrayOutputStream sampleBytes = new ByteArrayOutputStream();
    private final DataOutputStream samples = new DataOutputStream(sampleBytes);
    private boolean started;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        this.path = path;
        new FileOutputStream(path).close();   // the file is made (and emptied) at once
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        if (started) throw new IllegalStateException("addTrack after start");
        formats.add(new MediaFormat(format));
        return formats.size() - 1;
    }

    @Implementation
    protected void start() {
        started = true;
    }

    @Implementation
    protected void writeSampleData(int track, ByteBuffer buf, MediaCodec.BufferInfo info) throws IOException {
        if (!started) throw new IllegalStateException("writeSampleData before start");
        byte[] b = new byte[info.size];
        ByteBuffer d = buf.duplicate();
        d.position(info.offset);
        d.get(b);
        samples.writeInt(track);
        samples.writeLong(info.presentationTimeUs);
        samples.writeInt(info.flags);
        samples.writeInt(b.length);
        samples.write(b);
    }

    @Implementation
    protected void stop() {
        if (!started) throw new IllegalStateException("stop before start");
        started = false;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
            out.writeInt(MAGIC);
            out.writeInt(formats.size());
            for (MediaFormat f : formats) {
                out.writeInt(f.getKeys().size());
                for (String k : f.getKeys()) {
                    int type = f.getValueTypeForKey(k);
                    out.writeUTF(k);
                    out.writeByte(type);
                    switch (type) {
                        case MediaFormat.TYPE_INTEGER: out.writeInt(f.getInteger(k)); break;
                        case MediaFormat.TYPE_LONG: out.writeLong(f.getLong(k)); break;
                        case MediaFormat.TYPE_FLOAT: out.writeFloat(f.getFloat(k)); break;
                        case MediaFormat.TYPE_STRING: out.writeUTF(f.getString(k)); break;
                        case MediaFormat.TYPE_BYTE_BUFFER:
                            ByteBuffer v = f.getByteBuffer(k).duplicate();
                            out.writeInt(v.remaining());
                            while (v.hasRemaining()) out.write(v.get());
                            break;
                    }
                }
            }
            sampleBytes.writeTo(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void release() {
        if (started) stop();
    }
}
