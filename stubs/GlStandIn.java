/*
 * GlStandIn — a stand-in for the GPU under Robolectric, NOT a renderer. EGL and GL calls succeed
 * and draw nothing (Robolectric's ShadowEGL14 / ShadowGLES20 and its no-op natives); on top of
 * that each EGL window surface remembers the Surface it was made from and the time last given to
 * eglPresentationTimeANDROID, so that eglSwapBuffers on a video encoder's input surface hands the
 * encoder stand-in (EncoderStandIn) one frame at that time.
 * Registered for every test in src/test/resources/robolectric.properties (with GlStandIn$Ext).
 */
package stubs;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(EGL14.class)
public class GlStandIn extends ShadowEGL14 {
    private static final AtomicLong handles = new AtomicLong(1000);
    private static final Map<EGLSurface, Object> windows = new ConcurrentHashMap<>();
    private static final Map<EGLSurface, Long> times = new ConcurrentHashMap<>();

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object window, int[] attrs, int offset) {
        // Robolectric gives every surface the same handle; window surfaces get their own.
        EGLSurface s = ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, handles.incrementAndGet()));
        windows.put(s, window);
        return s;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay d, EGLSurface s) {
        windows.remove(s);
        times.remove(s);
        return true;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) {
        Object window = windows.get(s);
        if (window instanceof Surface) EncoderStandIn.frame((Surface) window, times.getOrDefault(s, System.nanoTime()));
        return true;
    }

    @Implements(EGLExt.class)
    public static class Ext {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay d, EGLSurface s, long nanos) {
            times.put(s, nanos);
            return true;
        }
    }
}
