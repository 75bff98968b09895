/*
 * Runs a native-code app inside an Android activity: setupView builds a PbSurfaceView and
 * registers a SurfaceCallback, whose surfaceCreated calls initEgl (only while no context exists),
 * then createWindowSurface, then native init. Lifecycle, key, touch, accelerometer and focus
 * events are forwarded to native methods, nearly all of them only while nativeReady is true.
 * Native code draws through makeCurrent, swapBuffers and unMakeCurrent, which act on the EGL
 * display, context and surface fields. The EGL methods are synchronized on the activity, so calls
 * to them never overlap.
 */
package com.belrilor.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.opengl.EGL14;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL11;

public abstract class PbActivity extends Activity implements SensorEventListener {

    /**
     * Fetched in onCreate only when sensorsRequested is true; while it is null, onResume and
     * onStop skip accelerometer registration.
     */
    private SensorManager sensorManager;
    /**
     * Gate for native calls: most forwarding methods here, in PbSurfaceView and in SurfaceCallback
     * skip native code while this is false.
     */
    protected boolean nativeReady = false;
    protected Handler handler = null;
    /**
     * Set in onPause and cleared in onResume; it makes PbAudio.writeBuffer sleep instead of
     * writing, and it stops focus gains from resuming audio.
     */
    protected boolean paused = false;
    /**
     * Chooses in onTouchEvent between multiTouchEvent with pointer ids and the single-pointer
     * touchEvent.
     */
    protected boolean multiTouchEnabled = false;
    private boolean sensorsRequested = false;
    /**
     * When true, initEgl requests the ES 2 renderable bit and client version 2; otherwise ES 1.
     */
    protected boolean useGles2 = false;
    /**
     * First surface size, recorded once by createWindowSurface while initialWidth is 0, and passed
     * to native setWindowSize as init_w and init_h.
     */
    protected int initialWidth = 0;
    protected int initialHeight = 0;
    /**
     * Cap on the surface buffer: when this is positive and the surface is wider,
     * createWindowSurface shrinks the buffer to this size.
     */
    protected int fixedSizeWidth = 0;
    protected int fixedSizeHeight = 0;
    private int sensorDelay = SensorManager.SENSOR_DELAY_GAME;
    private EGL10 egl = null;
    private GL11 gl = null;
    /**
     * Set by SurfaceCallback after the first native init attempt, whether or not it succeeded;
     * later surfaces resume instead of initializing again.
     */
    boolean initialized = false;
    private EGLSurface eglSurface = null;
    private EGLDisplay eglDisplay = null;
    protected EGLContext eglContext = null;
    private EGLConfig eglConfig = null;
    /**
     * Current surface size, written by createWindowSurface and SurfaceCallback.surfaceChanged and
     * sent to native setWindowSize.
     */
    int surfaceWidth = 0;
    int surfaceHeight = 0;
    protected PbSurfaceView surfaceView = null;
    /**
     * Requested RGB565 color, no alpha or stencil, and 16-bit depth; initEgl both requests these
     * sizes and ranks configs by their distance from them.
     */
    private int redSize = 5;
    private int greenSize = 6;
    private int blueSize = 5;
    private int alphaSize = 0;
    private int stencilSize = 0;
    private int depthSize = 16;
    /**
     * EGL_NONE-terminated list built by initEgl; any pairs present before initEgl runs are kept
     * and checked bitwise against each candidate config.
     */
    private int[] configAttribs = null;
    private int[] contextAttribs = null;

    /**
     * Tears EGL down in dependency order: window surface, unbinding, context, then display.
     * Nulling the fields makes makeCurrent and swapBuffers return false, and a later
     * surfaceCreated runs initEgl again.
     */
    private synchronized void releaseEgl() {
        destroyWindowSurface();

        if (eglDisplay != null)
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        if (eglContext != null)
            egl.eglDestroyContext(eglDisplay, eglContext);
        if (eglDisplay != null)
            egl.eglTerminate(eglDisplay);

        eglDisplay = null;
        eglContext = null;
        eglSurface = null;
    }

    /**
     * Native cleanup runs while the EGL context still exists, and it runs whenever init was
     * attempted, even if init returned false.
     */
    private synchronized void shutdownEgl() {
        if (initialized)
            cleanup();
        releaseEgl();
    }

    /**
     * Native lifecycle hooks; the Java callers in these files invoke them only when nativeReady is
     * true.
     */
    public native void PbAndroidOnFocusChange(boolean hasFocus);

    public native void PbAndroidOnPause();

    public native void PbAndroidOnRestart();

    public native void PbAndroidOnResume();

    public native void PbAndroidOnStop();

    public native void PbAndroidOnSurfaceChange();

    /**
     * Builds the view and the audio. Audio is static and created only while that field is null, so
     * later activities reuse the first object with its original activity and handler. The
     * SurfaceCallback is registered before the view is placed, so EGL setup waits for
     * surfaceCreated. When native code is ready, the last known sizes are sent again; before any
     * surface exists they are 0.
     */
    protected final synchronized void setupView() {
        if (audio == null)
            audio = new PbAudio(this, handler);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        surfaceView = new PbSurfaceView(this, this);
        SurfaceHolder holder = surfaceView.getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
        holder.addCallback(new SurfaceCallback(this, this));
        // setContentView must run on the UI thread; runOnUiThread runs it at once when already
        // there and queues it otherwise.
        this.runOnUiThread(new ContentViewRunnable(this));
        
        if (true == nativeReady)
        	setWindowSize(surfaceWidth, surfaceHeight, initialWidth, initialHeight);
        
        // The hardware volume keys then adjust the music stream that PbAudio plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Requires a successful initEgl, because it uses egl, eglDisplay and eglConfig. The size is
     * read back from EGL rather than from the holder. Always returns true; a failed creation is
     * only printed.
     */
    protected final synchronized boolean createWindowSurface(SurfaceHolder holder) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, holder, null);
        // eglGetError also clears the pending error.
        System.out.println("eglSurface: " + eglSurface + ", err: " + egl.eglGetError());

        int[] value = new int[1];
        egl.eglQuerySurface(eglDisplay, eglSurface, EGL10.EGL_WIDTH, value);
        surfaceWidth = value[0];
        egl.eglQuerySurface(eglDisplay, eglSurface, EGL10.EGL_HEIGHT, value);
        surfaceHeight = value[0];

        // Only the first surface sets the initial size: a first 1920x1080 surface stays the
        // initial size after later resizes.
        if (initialWidth == 0) {
            initialWidth = surfaceWidth;
            initialHeight = surfaceHeight;
        }
        // Only the width is compared: with a 1280x720 cap, a 1920x1080 surface gets a 1280x720
        // buffer, while a 1280x1600 surface is left alone.
        if (fixedSizeWidth > 0) {
            if (surfaceWidth > fixedSizeWidth)
                holder.setFixedSize(fixedSizeWidth, fixedSizeHeight);
        }

        return true;
    }

    public native boolean accelerometerEvent(float x, float y, float z);

    /**
     * Builds configAttribs in two passes, picks the closest config, then creates the context.
     * Returns false only when eglInitialize fails or leaves an error; eglDisplay is still set
     * then, and releaseEgl terminates it. Each pass overwrites the trailing EGL_NONE and appends a
     * new one. Starting from a null list, pass one gives length 1+3-1 = 3, {RENDERABLE_TYPE, bit,
     * NONE}, and pass two gives 3+13-1 = 15, ending with DEPTH, 16, NONE.
     */
    protected final synchronized boolean initEgl() {
        int[] newAttribs;

        if (configAttribs == null)
            configAttribs = new int[] {
                EGL10.EGL_NONE
            };

        // the attribute list as it was before this call; its length bounds the config check below
        int[] baseAttribs = configAttribs;

        // Room for one more pair: +3 for the pair and a new EGL_NONE, -1 for the dropped EGL_NONE.
        newAttribs = new int[configAttribs.length + 3 - 1];
        int i = 0;
        // Copies everything except the old terminator; i stops at the terminator's index, where
        // the new pair starts.
        for (i = 0; i < configAttribs.length - 1; i++)
            newAttribs[i] = configAttribs[i];

        newAttribs[i++] = EGL10.EGL_RENDERABLE_TYPE;
        if (useGles2) {
            newAttribs[i++] = EGL14.EGL_OPENGL_ES2_BIT;
        } else {
            newAttribs[i++] = EGL14.EGL_OPENGL_ES_BIT;
        }
        newAttribs[i++] = EGL10.EGL_NONE;

        configAttribs = newAttribs;
        
        if (useGles2) {
            contextAttribs = new int[] {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE
            };
        } else {
            contextAttribs = new int[] {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 1, EGL10.EGL_NONE
            };
        }
        if (configAttribs == null)
            configAttribs = new int[] {
                EGL10.EGL_NONE
            };
        // Six size pairs and a new terminator replace the old terminator: 12 + 1 new entries,
        // minus 1.
        newAttribs = new int[configAttribs.length + 13 - 1];
        i = 0;

        for (i = 0; i < configAttribs.length - 1; i++)
            newAttribs[i] = configAttribs[i];

        newAttribs[i++] = EGL10.EGL_RED_SIZE;
        newAttribs[i++] = redSize;
        newAttribs[i++] = EGL10.EGL_GREEN_SIZE;
        newAttribs[i++] = greenSize;
        newAttribs[i++] = EGL10.EGL_BLUE_SIZE;
        newAttribs[i++] = blueSize;
        newAttribs[i++] = EGL10.EGL_ALPHA_SIZE;
        newAttribs[i++] = alphaSize;
        newAttribs[i++] = EGL10.EGL_STENCIL_SIZE;
        newAttribs[i++] = stencilSize;
        newAttribs[i++] = EGL10.EGL_DEPTH_SIZE;
        newAttribs[i++] = depthSize;
        newAttribs[i++] = EGL10.EGL_NONE;

        configAttribs = newAttribs;

        egl = (EGL10) EGLContext.getEGL();
        // Clears any earlier EGL error, so the check after eglInitialize reflects only this
        // initialization.
        egl.eglGetError();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];

        if (!egl.eglInitialize(eglDisplay, version)) {
            return false;
        }

        if (egl.eglGetError() != EGL10.EGL_SUCCESS) {
            return false;
        }

        // At most 20 candidates are scored; the filter and scoring below choose among the configs
        // the driver returns.
        EGLConfig[] chosenConfig = new EGLConfig[20];
        int[] numConfigsReturned = new int[1];
        egl.eglChooseConfig(eglDisplay, configAttribs, chosenConfig, chosenConfig.length,
                numConfigsReturned);
        // The starting bound is 1<<24. A config is taken only if its score is lower, so ties keep
        // the earlier config.
        int bestScore = 16777216;
        int[] value = new int[1];
        for (i = 0; i < numConfigsReturned[0]; i++) {
            boolean valid = true;
            // Checks each pair that was present before this call bitwise: the config's value must
            // contain every requested bit. With the default list the bound is (1-1)>>1 = 0, so
            // nothing is filtered.
            for (int j = 0; j < (baseAttribs.length - 1) >> 1; j++) {
                egl
                        .eglGetConfigAttrib(eglDisplay, chosenConfig[i], configAttribs[j * 2],
                                value);
                if ((value[0] & configAttribs[j * 2 + 1]) != configAttribs[j * 2 + 1]) {
                    valid = false;
                    break;
                }
            }
            if (!valid)
                continue;

            egl.eglGetConfigAttrib(eglDisplay, chosenConfig[i], EGL10.EGL_RED_SIZE, value);
            int redValue = value[0];
            egl.eglGetConfigAttrib(eglDisplay, chosenConfig[i], EGL10.EGL_GREEN_SIZE, value);
            int greenValue = value[0];
            egl.eglGetConfigAttrib(eglDisplay, chosenConfig[i], EGL10.EGL_BLUE_SIZE, value);
            int blueValue = value[0];
            egl.eglGetConfigAttrib(eglDisplay, chosenConfig[i], EGL10.EGL_ALPHA_SIZE, value);
            int alphaValue = value[0];
            egl.eglGetConfigAttrib(eglDisplay, chosenConfig[i], EGL10.EGL_DEPTH_SIZE, value);
            int depthValue = value[0];
            egl.eglGetConfigAttrib(eglDisplay, chosenConfig[i], EGL10.EGL_STENCIL_SIZE, value);
            int stencilValue = value[0];
            // lower is closer: color distance weighs most, then depth, then stencil
            int score = (Math.abs(redValue - redSize) + Math.abs(greenValue - greenSize)
                    + Math.abs(blueValue - blueSize) + Math.abs(alphaValue - alphaSize)) << 16;
            // Packing example: an RGBA8888 config with depth 24 and stencil 8 scores
            // ((3+2+3+8)<<16) + (8<<8) + 8 = 1048576 + 2048 + 8 = 1050632, while an exact RGB565
            // config with depth 16 scores 0.
            score += (Math.abs(depthValue - depthSize)) << 8;
            score += Math.abs(stencilValue - stencilSize);
            if (score < bestScore) {
                for (int j = 0; j < (configAttribs.length - 1) >> 1; j++) {
                    egl.eglGetConfigAttrib(eglDisplay, chosenConfig[i], configAttribs[j * 2], value);
                }
                // The best-scoring config so far is used for the context and for every window
                // surface.
                eglConfig = chosenConfig[i];
                bestScore = score;
            }
        }

        // The context is created unshared, and contextAttribs selects client version 1 or 2.
        eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT,
                contextAttribs);
        gl = (GL11) eglContext.getGL();

        return true;
    }

    /**
     * Unbinds before destroying, so the surface is not current when it is freed. Afterwards
     * eglSurface is null, so makeCurrent and swapBuffers return false until createWindowSurface
     * runs again. Does nothing when no surface exists.
     */
    protected final synchronized void destroyWindowSurface() {
        if ((eglDisplay != null) && (eglSurface != null))
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        if (eglSurface != null)
            egl.eglDestroySurface(eglDisplay, eglSurface);
        eglSurface = null;
    }

    public native void cleanup();

    public native boolean init();

    public native boolean keyEvent(int action, int keyCode, int unicodeChar, KeyEvent event);

    /**
     * Binds the context and surface to the calling thread. Returns false without any EGL call
     * while either is missing, for example between surfaceDestroyed and the next surfaceCreated.
     */
    public synchronized boolean makeCurrent() {
        if (eglContext == null)
            return false;
        if (eglSurface == null)
            return false;
        return egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
    }

    public native boolean multiTouchEvent(int action, int x, int y, int pointer,
            MotionEvent event);

    @Override
    public synchronized void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Requests landscape again after every configuration change delivered to the activity.
     */
    @Override
    public synchronized void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Created on the thread running onCreate; SurfaceCallback posts its failure dialogs
        // through it and setupView hands it to PbAudio, so setupView should run after this.
        handler = new Handler();
        // Without sensorsRequested, no sensor manager is fetched and no accelerometer events are
        // ever registered.
        if (sensorsRequested) {
            if (sensorManager == null)
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        }
    }

    @Override
    public void onDestroy() {
        // Native cleanup and EGL release run first, then the music stops, then native quitAndWait;
        // the static audio object is not cleared.
        super.onDestroy();
        shutdownEgl();
        if (audio != null)
        	audio.stopMusic();
        if (true == nativeReady)
        	quitAndWait();
    }

    @Override
    public synchronized boolean onKeyDown(int keyCode, KeyEvent event) {
        // Native code sees the key first. A consumed key is reported as handled, except the volume
        // keys, which always reach super so the system volume still changes.
        boolean ret = false;
        if (true == nativeReady)
            ret = keyEvent(event.getAction(), keyCode, event.getUnicodeChar(), event);
        if ((ret) && (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
                && (keyCode != KeyEvent.KEYCODE_VOLUME_UP))
            return ret;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public synchronized boolean onKeyUp(int keyCode, KeyEvent event) {
        // Unlike onKeyDown, a volume key consumed by native code is not passed on here.
        boolean ret = false;
        if (true == nativeReady)
            ret = keyEvent(event.getAction(), keyCode, event.getUnicodeChar(), event);
        if (ret)
            return ret;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseAudio lowers the audio thread's priority and pauses the track and the music; paused
        // then makes writeBuffer sleep and return 0.
        if (audio != null)
        	audio.pauseAudio();
        if (true == nativeReady)
        	PbAndroidOnPause();
        paused = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (true == nativeReady)
        	PbAndroidOnRestart();
    }

    @Override
    protected void onResume() {
        // Audio is not restarted here; that waits for a focus gain, which checks that paused is
        // false.
        super.onResume();
        if (sensorManager != null)
            sensorManager
                    .registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                            sensorDelay);
        // Only a resume that follows onPause resends the window size; on the first resume
        // surfaceCreated sends it instead.
        if (paused == true) {
        	if (true == nativeReady)
        		setWindowSize(surfaceWidth, surfaceHeight, initialWidth, initialHeight);
        }
        paused = false;
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        // Forwards the three raw axis values of accelerometer events to native code.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            accelerometerEvent(event.values[0], event.values[1], event.values[2]);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters every sensor this activity listens to, matching the registration in
        // onResume.
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
        if (true == nativeReady)
        	PbAndroidOnStop();
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent me) {
        // The native handlers run only when super has not already handled the event.
        boolean handled = super.onTouchEvent(me);
        if (!handled) {
            if (multiTouchEnabled) {
                // A move event carries all pointers, so each pointer is sent with its id; the
                // returned value reflects only the last pointer's call.
                if (me.getAction() == MotionEvent.ACTION_MOVE) {
                    for (int i = 0; i < me.getPointerCount(); i++) {
                        int id = me.getPointerId(i);
                        int x = (int) me.getX(i);
                        int y = (int) me.getY(i);
                        if (true == nativeReady)
                        	handled = multiTouchEvent(me.getAction() & MotionEvent.ACTION_MASK, x, y, id, me);
                    }
                } else {
                    // Other actions concern one pointer whose index is stored in the action bits:
                    // ACTION_POINTER_DOWN for index 1 is 0x0105, which gives index (0x0105 &
                    // 0xff00) >> 8 = 1 and masked action 5.
                    int i = (me.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    int id = me.getPointerId(i);
                    int x = (int) me.getX(i);
                    int y = (int) me.getY(i);
                    if (true == nativeReady)
                    	handled = multiTouchEvent(me.getAction() & MotionEvent.ACTION_MASK, x, y, id, me);
                }
            } else {
            	// The single-touch path passes the unmasked action and the first pointer's
            	// coordinates.
            	if (true == nativeReady)
                	handled = touchEvent(me.getAction(), (int) me.getX(), (int) me.getY(), me);
            }
        }
        return handled;
    }

    /**
     * Same steps as PbSurfaceView.onWindowFocusChanged. Audio resumes and the size is sent again
     * only on a focus gain while not paused, so focus returning during a pause leaves the sound
     * stopped.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	if (true == nativeReady)
    		PbAndroidOnFocusChange(hasFocus);
        if ((hasFocus == true) && (paused == false)) {
            if (audio != null)
        		audio.resumeAudio();
        	if (true == nativeReady)
        		setWindowSize(surfaceWidth, surfaceHeight, initialWidth, initialHeight);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    public native void quitAndWait();

    public native void setWindowSize(int w, int h, int init_w, int init_h);

    /**
     * Static, so PbSurfaceView reaches it as PbActivity.audio, and it outlives a destroyed
     * activity.
     */
    static PbAudio audio = null;

    /**
     * Presents the frame drawn to the current surface; returns false when no surface exists, for
     * example after surfaceDestroyed.
     */
    public synchronized boolean swapBuffers() {
        if (eglSurface == null)
            return false;
        return egl.eglSwapBuffers(eglDisplay, eglSurface);
    }

    public native boolean touchEvent(int action, int x, int y, MotionEvent me);

    /**
     * Releases the context from the calling thread; initEgl must have run first, because it sets
     * egl.
     */
    public synchronized boolean unMakeCurrent() {
        return egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                EGL10.EGL_NO_CONTEXT);
    }
}
