/*
 * EncoderStandIn — a stand-in for the phone's hardware H.264 and AAC encoders under Robolectric,
 * NOT an encoder. It builds on Robolectric's ShadowMediaCodec (its buffer queues and format
 * handling) and adds what a surface-input encoder needs:
 *   - video/avc: createInputSurface gives a Surface; each eglSwapBuffers on an EGL surface made
 *     from it (GlStandIn) yields one encoded sample stamped with the time last given to
 *     eglPresentationTimeANDROID, a key frame at least every KEY_I_FRAME_INTERVAL (and on a
 *     sync-frame request); the first output is INFO_OUTPUT_FORMAT_CHANGED carrying csd-0 (SPS)
 *     and csd-1 (PPS); signalEndOfInputStream ends the stream. The samples are real H.264 of a
 *     plain picture of the configured size and frame rate, made once by Debian's ffmpeg.
 *   - audio/mp4a-latm: each input buffer holds 1024 PCM frames and comes out as one real AAC-LC
 *     frame of silence (made once by ffmpeg), with csd-0 set for the configured rate and channels.
 * Registered for every test in src/test/resources/robolectric.properties.
 */
package stubs;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;

@Implements(MediaCodec.class)
public class EncoderStandIn extends ShadowMediaCodec {
    static final String AVC = "video/avc", AAC = "audio/mp4a-latm";
    private static final byte[] START = {0, 0, 0, 1};
    private static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
    /** Made once per picture size / rate: the units of one group of pictures, or one AAC frame. */
    private static final Map<String, List<byte[]>> made = new ConcurrentHashMap<>();
    private static final Map<Surface, EncoderStandIn> inputs = new ConcurrentHashMap<>();

    @RealObject private MediaCodec codec;
    /** SPS, PPS, then the frames: an IDR picture followed by P pictures. */
    private List<byte[]> gop;
    private long keyIntervalUs;
    private long lastKeyUs, lastUs;
    private int next;
    private byte[] aacFrame;
    private volatile boolean syncRequested, ended;

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        // Robolectric picks a codec's behaviour by type when it is made: these two are ours.
        addEncoder(AVC, new CodecConfig(1 << 18, 1 << 18, new CodecConfig.Codec() {
            @Override public void process(ByteBuffer in, ByteBuffer out) { out.put(in); }
            @Override public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int flags) { configureVideo(f); }
        }));
        // One input buffer holds 1024 mono 16-bit PCM frames: one AAC frame's worth.
        addEncoder(AAC, new CodecConfig(2048, 2048, new CodecConfig.Codec() {
            @Override public void process(ByteBuffer in, ByteBuffer out) {
                if (in.hasRemaining()) out.put(aacFrame);
            }
            @Override public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int flags) { configureAudio(f); }
        }));
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface s = new Surface();
        inputs.put(s, this);
        return s;
    }

    @Implementation
    protected void native_release() {
        inputs.values().remove(this);
    }

    @Implementation
    protected void signalEndOfInputStream() {
        ended = true;
        queue(new byte[0], lastUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM, 100_000);
    }

    @Implementation
    protected void setParameters(String[] keys, Object[] values) {
        if (Arrays.asList(keys).contains(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) syncRequested = true;
    }

    /** One frame drawn into an encoder's input surface at nanos (GlStandIn's eglSwapBuffers). */
    static void frame(Surface input, long nanos) {
        EncoderStandIn e = inputs.get(input);
        if (e != null) e.encode(nanos / 1000);
    }

    private synchronized void encode(long us) {
        if (gop == null || ended) return;
        boolean key = next == 0 || next >= gop.size() || syncRequested || us - lastKeyUs >= keyIntervalUs;
        if (key) { next = 2; lastKeyUs = us; syncRequested = false; }
        // The frame is dropped, as a busy encoder would, when no input buffer is free.
        if (queue(gop.get(next), us, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, 0)) next++;
        lastUs = us;
    }

    private boolean queue(byte[] sample, long us, int flags, long timeoutUs) {
        int i = codec.dequeueInputBuffer(timeoutUs);
        if (i < 0) return false;
        codec.getInputBuffer(i).put(sample);
        codec.queueInputBuffer(i, 0, sample.length, us, flags);
        return true;
    }

    private void configureVideo(MediaFormat f) {
        int w = f.getInteger(MediaFormat.KEY_WIDTH), h = f.getInteger(MediaFormat.KEY_HEIGHT);
        int fps = f.containsKey(MediaFormat.KEY_FRAME_RATE) ? f.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
        int interval = f.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL) ? Math.max(1, f.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL)) : 1;
        keyIntervalUs = interval * 1_000_000L;
        // Twice the interval's frames, so a key frame comes by time and not by running out.
        int n = 2 * fps * interval;
        gop = made.computeIfAbsent(w + "x" + h + "@" + fps + "/" + n, k -> {
            List<byte[]> units = new ArrayList<>();
            for (byte[] u : nalUnits(ffmpeg("-f", "lavfi", "-i", "color=c=0x305080:s=" + w + "x" + h + ":r=" + fps,
                    "-frames:v", "" + n, "-c:v", "libx264", "-preset", "ultrafast", "-g", "" + n, "-bf", "0",
                    "-threads", "1", "-pix_fmt", "yuv420p", "-f", "h264", "-"))) {
                int type = u[START.length] & 0x1f;
                if (type == 7 || type == 8 ? units.size() < 2 : type == 1 || type == 5) units.add(u);
            }
            return units;
        });
        f.setByteBuffer("csd-0", ByteBuffer.wrap(gop.get(0)));
        f.setByteBuffer("csd-1", ByteBuffer.wrap(gop.get(1)));
    }

    private void configureAudio(MediaFormat f) {
        int rate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE), channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int index = 0;
        while (index < AAC_RATES.length - 1 && AAC_RATES[index] != rate) index++;
        // AudioSpecificConfig: object type 2 (LC), sampling frequency index, channel configuration.
        int asc = (2 << 11) | (index << 7) | (channels << 3);
        f.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {(byte) (asc >> 8), (byte) asc}));
        aacFrame = made.computeIfAbsent(rate + "/" + channels, k -> {
            byte[] adts = ffmpeg("-f", "lavfi", "-i", "anullsrc=r=" + rate + ":cl=" + (channels == 1 ? "mono" : "stereo"),
                    "-frames:a", "8", "-c:a", "aac", "-f", "adts", "-");
            // The last ADTS frame of the silence, without its 7-byte header.
            int at = 0, len = 0;
            for (int i = 0; i + 7 <= adts.length; i += len) {
                at = i;
                len = ((adts[i + 3] & 3) << 11) | ((adts[i + 4] & 0xff) << 3) | ((adts[i + 5] & 0xe0) >> 5);
            }
            return List.of(Arrays.copyOfRange(adts, at + 7, at + len));
        }).get(0);
    }

    /** Annex-B units, each with a 4-byte start code. */
    private static List<byte[]> nalUnits(byte[] b) {
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 3 <= b.length; i++) if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) { starts.add(i + 3); i += 2; }
        List<byte[]> units = new ArrayList<>();
        for (int k = 0; k < starts.size(); k++) {
            int end = k + 1 < starts.size() ? starts.get(k + 1) - 3 : b.length;
            while (k + 1 < starts.size() && end > starts.get(k) && b[end - 1] == 0) end--;
            ByteArrayOutputStream u = new ByteArrayOutputStream();
            u.write(START, 0, START.length);
            u.write(b, starts.get(k), end - starts.get(k));
            units.add(u.toByteArray());
        }
        return units;
    }

    private static byte[] ffmpeg(String... args) {
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error"));
        cmd.addAll(List.of(args));
        try {
            Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] out = p.getInputStream().readAllBytes();
            if (p.waitFor() != 0 || out.length == 0) throw new IOException("ffmpeg failed: " + cmd);
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
