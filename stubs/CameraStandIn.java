/*
 * CameraStandIn — a stand-in for the camera under Robolectric, NOT a camera. Robolectric opens a
 * capture session but never produces a frame; here a repeating request delivers frames: each
 * target Surface's SurfaceTexture gets its frame-available callback at the request's frame rate
 * (CONTROL_AE_TARGET_FPS_RANGE, else 25 fps) until the session or the camera closes. The frames
 * carry no picture: the recorder's GL stand-in draws nothing either.
 * Registered for every test in src/test/resources/robolectric.properties.
 */
package stubs;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.util.Range;
import android.view.Surface;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class CameraStandIn extends ShadowCameraCaptureSessionImpl {
    @RealObject private CameraCaptureSessionImpl session;
    private volatile Thread frames;

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback cb, Handler handler) {
        stopFrames();   // a new repeating request replaces the old one
        Range<Integer> range = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
        long periodMs = 1000L / (range != null ? range.getUpper() : 25);
        List<SurfaceTexture> targets = new ArrayList<>();
        for (Surface s : request.getTargets()) {
            SurfaceTexture st = Shadow.<ShadowSurface>extract(s).getSurfaceTexture();
            if (st != null) targets.add(st);
        }
        Thread t = new Thread(() -> {
            while (frames == Thread.currentThread() && !cameraClosed()) {
                for (SurfaceTexture st : targets) {
                    ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                            ClassParameter.from(WeakReference.class, new WeakReference<>(st)));
                }
                try { Thread.sleep(periodMs); } catch (InterruptedException e) { return; }
            }
        }, "camera-stand-in");
        t.setDaemon(true);
        frames = t;
        t.start();
        return 1;
    }

    @Implementation
    @Override
    protected void close() {
        stopFrames();
        super.close();
    }

    private void stopFrames() {
        Thread t = frames;
        frames = null;
        if (t != null) t.interrupt();
    }

    private boolean cameraClosed() {
        Object device = ReflectionHelpers.getField(session, "mDeviceImpl");
        return device == null || (boolean) ReflectionHelpers.getField(Shadow.extract(device), "closed");
    }
}
