/*
 * Stand-in for the device's EGL driver, which Robolectric lacks; test class path only, ahead of
 * android-all. One display of DISPLAY_WIDTH x DISPLAY_HEIGHT, a few configs of differing colour,
 * depth and stencil sizes chosen as EGL does (sizes at least, renderable type as a mask), and
 * surfaces and contexts that make-current, swap and destroy accept while they are live. Only the
 * EGL10 methods that PbActivity calls.
 */
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    public static final int DISPLAY_WIDTH = 1280;
    public static final int DISPLAY_HEIGHT = 720;
    /** Set by a test for a device whose display cannot be initialized. */
    public static boolean initializeFails = false;

    private static final EGL EGL = (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
            new Class<?>[] {EGL10.class}, new Driver());

    public static EGL getEGL() {
        return EGL;
    }

    public abstract GL getGL();

    private static final class Config extends EGLConfig {
        static final int[] KEYS = {EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE,
                EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE,
                EGL10.EGL_RENDERABLE_TYPE};
        final int[] values;

        Config(int... values) {
            this.values = values;
        }

        int index(int key) {
            for (int i = 0; i < KEYS.length; i++)
                if (KEYS[i] == key)
                    return i;
            return -1;
        }

        boolean matches(int[] attribs) {
            for (int i = 0; attribs[i] != EGL10.EGL_NONE; i += 2) {
                int value = values[index(attribs[i])];
                boolean ok = attribs[i] == EGL10.EGL_RENDERABLE_TYPE
                        ? (value & attribs[i + 1]) == attribs[i + 1] : value >= attribs[i + 1];
                if (!ok)
                    return false;
            }
            return true;
        }
    }

    private static final class Driver implements InvocationHandler {
        // red, green, blue, alpha, depth, stencil, renderable type (1 ES, 4 ES2)
        private final Config[] configs = {new Config(8, 8, 8, 8, 24, 8, 5),
                new Config(5, 6, 5, 0, 16, 0, 1), new Config(5, 6, 5, 0, 24, 8, 4),
                new Config(5, 6, 5, 0, 0, 0, 5)};
        private final EGLDisplay display = new EGLDisplay() {
        };
        private final Set<Object> live = new HashSet<>();
        private boolean initialized = false;
        private int error = EGL10.EGL_SUCCESS;

        @Override
        public synchronized Object invoke(Object proxy, Method method, Object[] a) {
            switch (method.getName()) {
                case "eglGetError":
                    int last = error;
                    error = EGL10.EGL_SUCCESS;
                    return last;
                case "eglGetDisplay":
                    return display;
                case "eglInitialize":
                    if (initializeFails) {
                        error = EGL10.EGL_NOT_INITIALIZED;
                        return false;
                    }
                    initialized = true;
                    ((int[]) a[1])[0] = 1;
                    ((int[]) a[1])[1] = 4;
                    return true;
                case "eglTerminate":
                    initialized = false;
                    live.clear();
                    return true;
                case "eglChooseConfig":
                    EGLConfig[] out = (EGLConfig[]) a[2];
                    int count = 0;
                    // Matches come back in this array's order, unlike EGL, which sorts them by its
                    // own rules.
                    for (Config config : configs)
                        if (count < (Integer) a[3] && config.matches((int[]) a[1]))
                            out[count++] = config;
                    ((int[]) a[4])[0] = count;
                    return initialized;
                case "eglGetConfigAttrib":
                    // The display argument is ignored, so a null display succeeds here, unlike
                    // EGL, which fails with EGL_BAD_DISPLAY.
                    Config config = (Config) a[1];
                    int i = config.index((Integer) a[2]);
                    if (i < 0)
                        return false;
                    ((int[]) a[3])[0] = config.values[i];
                    return true;
                case "eglCreateContext":
                    return created(new EGLContextImpl(live.size() + 1));
                case "eglCreateWindowSurface":
                    return created(new EGLSurface() {
                    });
                case "eglQuerySurface":
                    ((int[]) a[3])[0] = (Integer) a[2] == EGL10.EGL_WIDTH ? DISPLAY_WIDTH : DISPLAY_HEIGHT;
                    return live.contains(a[1]);
                case "eglMakeCurrent":
                    return initialized && (a[1] == EGL10.EGL_NO_SURFACE || live.contains(a[1]))
                            && (a[3] == EGL10.EGL_NO_CONTEXT || live.contains(a[3]));
                case "eglSwapBuffers":
                    return live.contains(a[1]);
                case "eglDestroySurface":
                // An unknown handle gives false without setting an error for eglGetError, unlike
                // EGL, which records EGL_BAD_SURFACE or EGL_BAD_CONTEXT.
                case "eglDestroyContext":
                    return live.remove(a[1]);
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        }

        private Object created(Object handle) {
            if (!initialized) {
                error = EGL10.EGL_NOT_INITIALIZED;
                return null;
            }
            live.add(handle);
            return handle;
        }
    }
}
