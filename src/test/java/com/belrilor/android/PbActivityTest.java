/*
 * Drives PbActivity, through the game subclass bangbangracinghdlg, under Robolectric, and compares
 * what it tells the engine with the lines that Engine.calls() collects. The tests cover the launch
 * gate on SIM operator, model, manufacturer and the debuggable flag, and the pak handed over with
 * an offset, length and classes.dex checksum. They also cover EGL setup against the EGLContext
 * class on the test path, lifecycle, key, touch and sensor forwarding, and the two failure
 * dialogs. A test that needs GL calls Start.showSurface after launch, because only that fires the
 * surface callbacks.
 */
package com.belrilor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.belrilor.bangbangracinghdlg.bangbangracinghdlg;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;

@RunWith(RobolectricTestRunner.class)
public class PbActivityTest {
    @Rule
    public Engine engine = new Engine();

    @Test
    public void gateFinishesOtherDevicesAndDebugBuildsBeforeTheEngine() throws Exception {
        // Each row differs from the accepted device ("22201", "LG-P880", "LGE") in one way: the
        // first in the model, the second in the SIM operator, and the third only in the debuggable
        // flag, which is set just before its launch.
        String[][] refused = {{"22201", "Nexus 5", "LGE"}, {"45005", "LG-P880", "LGE"},
                {"22201", "LG-P880", "LGE"}};
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        for (String[] device : refused) {
            Engine.device(device[0], device[1], device[2]);
            if (device == refused[2])
                info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            PbActivity activity = (PbActivity) Start.launch().get();
            assertTrue(activity.isFinishing());
            assertFalse(activity.nativeReady);
        }
        // The flag is cleared so the application info shared with later launches is accepted
        // again.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        // None of the three refused launches reached the engine, since none bound the game
        // functions.
        assertFalse(engine.calls().contains("bindGameFunctions"));
    }

    @Test
    public void startLoadsTheEngineAndHandsOverThePak() throws Exception {
        bangbangracinghdlg game = Engine.launchAccepted().get();
        String calls = engine.calls();
        // The first three engine lines come in a fixed order, and the third carries the pak name
        // followed by space-separated fields.
        assertTrue(calls.startsWith("bindGameFunctions\nbindAudioFunctions\nsetPakFile bangbangracing.pak "));
        // In the third line, field 3 is a byte offset into the APK file, field 4 a length and
        // field 5 the CRC of classes.dex, as the assertions below show.
        String[] pak = calls.split("\n")[2].split(" ");
        assertTrue(game.nativeReady);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        // The surface view is the first child of the content root, so it is the activity's whole
        // content.
        assertSame(game.surfaceView, ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(AudioManager.STREAM_MUSIC, game.getVolumeControlStream());
        // The APK is read three ways: as a zip for the stored CRC of classes.dex, as raw bytes for
        // the region named by the offset and length, and through the asset manager for the midi
        // asset, whose bytes must equal that region.
        try (ZipFile apk = new ZipFile(game.getPackageCodePath());
                RandomAccessFile file = new RandomAccessFile(game.getPackageCodePath(), "r");
                InputStream asset = game.getAssets().open("bangbangracing.midi")) {
            assertEquals(apk.getEntry("classes.dex").getCrc(), Long.parseLong(pak[5]));
            byte[] expected = asset.readAllBytes();
            byte[] region = new byte[Integer.parseInt(pak[4])];
            file.seek(Long.parseLong(pak[3]));
            file.readFully(region);
            assertArrayEquals(expected, region);
        }
    }

    /** A package whose classes.dex inflates in more than one read. */
    public static class LargeDexGame extends bangbangracinghdlg {
        /**
         * It is set by the test before the activity is built, because Robolectric constructs the
         * activity itself and cannot pass the path in.
         */
        static File apk;

        @Override
        public String getPackageCodePath() {
            return apk.getPath();
        }
    }

    @Test
    public void pakChecksumCoversTheWholeClassesDex() throws Exception {
        // Random bytes from a fixed seed make the entry large and the test repeatable, and the
        // expected value is the CRC32 over all 200000 bytes.
        byte[] dex = new byte[200000];
        new Random(1).nextBytes(dex);
        LargeDexGame.apk = File.createTempFile("large", ".apk");
        LargeDexGame.apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(LargeDexGame.apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(dex);
        }
        CRC32 crc = new CRC32();
        crc.update(dex);
        Engine.device("22201", "LG-P880", "LGE");
        Robolectric.buildActivity(LargeDexGame.class).setup();
        // The checksum is the last field of the setPakFile line, so it is matched between a space
        // and the newline.
        assertTrue(engine.calls().contains(" " + crc.getValue() + "\n"));
    }

    @Test
    public void surfacesInitTheEngineOnceAndReuseTheContext() throws Exception {
        bangbangracinghdlg game = Engine.start();
        // After init the engine gets setWindowSize twice, each time with the surface size and then
        // 1280 720.
        assertTrue(engine.calls().endsWith(
                "init\nsetWindowSize 1280 720 1280 720\nsetWindowSize 1280 720 1280 720\n"));
        SurfaceHolder.Callback callback = callback(game);
        EGLContext context = game.eglContext;
        // A resize to 800 x 480 sends the new size as the first pair and keeps 1280 720 as the
        // second.
        callback.surfaceChanged(game.surfaceView.getHolder(), PixelFormat.RGB_565, 800, 480);
        callback.surfaceDestroyed(game.surfaceView.getHolder());
        // Once the surface is destroyed, makeCurrent fails.
        assertFalse(game.makeCurrent());
        // Recreating the surface keeps the same EGL context and sends PbAndroidOnResume, followed
        // by the size that EGL reports for the new surface, 1280 x 720, rather than the 800 x 480
        // of the last change.
        callback.surfaceCreated(game.surfaceView.getHolder());
        assertSame(context, game.eglContext);
        assertEquals(720, ((PbActivity) game).surfaceHeight);
        assertEquals("setWindowSize 800 480 1280 720\nPbAndroidOnResume\nsetWindowSize 1280 720 1280 720\n",
                engine.calls());
    }

    @Test
    public void initEglChoosesTheClosestConfig() throws Exception {
        bangbangracinghdlg game = Engine.start();
        // Of the configs offered by the EGLContext class on the test path, only one has red 5 and
        // depth 24, so the choice is not simply the 8-bit config listed first.
        EGLConfig config = ReflectionHelpers.getField(game, "eglConfig");
        EGL10 egl = (EGL10) EGLContext.getEGL();
        int[] value = new int[1];
        // The display argument is passed as null here.
        egl.eglGetConfigAttrib(null, config, EGL10.EGL_RED_SIZE, value);
        assertEquals(5, value[0]);
        egl.eglGetConfigAttrib(null, config, EGL10.EGL_DEPTH_SIZE, value);
        assertEquals(24, value[0]);
    }

    @Test
    public void eglFailureShowsADialogWhoseOkFinishes() throws Exception {
        // This flag makes eglInitialize fail, and the Engine rule clears it again before the next
        // test.
        EGLContext.initializeFails = true;
        bangbangracinghdlg game = Engine.start();
        assertDialogFinishes(game, "EGL Initialization failed, the application will exit.");
        // After an EGL failure the engine is never told init.
        assertFalse(engine.calls().contains("init"));
    }

    @Test
    public void initFailureShowsADialogWhoseOkFinishes() throws Exception {
        bangbangracinghdlg game = Engine.launchAccepted().get();
        // The pak is replaced by an empty descriptor with zero offset and length before the
        // surface arrives, so initialization fails and the second dialog appears.
        game.setPakFile("bangbangracing.pak", new FileDescriptor(), 0, 0, 0);
        Start.showSurface(game);
        assertDialogFinishes(game, "Application initialization failed. The application will exit.");
    }

    @Test
    public void lifecycleReachesTheEngineAndAudio() throws Exception {
        ActivityController<bangbangracinghdlg> controller = Engine.launchAccepted();
        bangbangracinghdlg game = controller.get();
        Start.showSurface(game);
        // Music is loaded and started so the test can see pausing stop it and regained focus
        // restart it.
        PbActivity.audio.loadMusic("bangbangracing.midi", 1f);
        PbActivity.audio.playMusic();
        engine.calls();
        controller.pause();
        assertFalse(PbAudioTest.player().isPlaying());
        controller.resume().stop().restart();
        game.onWindowFocusChanged(true);
        assertTrue(PbAudioTest.player().isPlaying());
        // Focus loss goes through the surface view and reaches the engine as
        // PbAndroidOnFocusChange 0.
        game.surfaceView.onWindowFocusChanged(false);
        controller.pause().stop().destroy();
        // Pause sends only PbAndroidOnPause, and the resume after it sends the window size. Stop
        // and restart each send one line, focus gain sends the size again, and destroy ends with
        // cleanup then quitAndWait.
        assertEquals("PbAndroidOnPause\nsetWindowSize 1280 720 1280 720\nPbAndroidOnStop\nPbAndroidOnRestart\n"
                + "PbAndroidOnFocusChange 1\nsetWindowSize 1280 720 1280 720\nPbAndroidOnFocusChange 0\n"
                + "PbAndroidOnPause\nPbAndroidOnStop\ncleanup\nquitAndWait\n", engine.calls());
        // After destroy, GL calls fail and the music player field is null.
        assertFalse(game.makeCurrent());
        assertEquals(null, PbAudioTest.player());
    }

    @Test
    public void resumeSendsTheSizeOnlyAfterAPause() throws Exception {
        // the first resume sends none; the one after a pause is in lifecycleReachesTheEngineAndAudio
        Engine.launchAccepted();
        assertFalse(engine.calls().contains("setWindowSize"));
    }

    @Test
    public void inputReachesTheEngine() throws Exception {
        bangbangracinghdlg game = Engine.start();
        // Multi-touch is on for this launch, so touches reach the engine as multiTouchEvent lines.
        assertTrue(game.multiTouchEnabled);
        engine.calls();
        int left = KeyEvent.KEYCODE_DPAD_LEFT;
        assertTrue(game.onKeyDown(left, new KeyEvent(KeyEvent.ACTION_DOWN, left)));
        assertTrue(game.onKeyUp(left, new KeyEvent(KeyEvent.ACTION_UP, left)));
        // A single-finger down with default pointer properties is sent as action 0 at (10, 20)
        // with pointer id 0.
        game.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        game.onTouchEvent(touch(MotionEvent.ACTION_MOVE));
        game.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {1, 2, 3}).build());
        // Key lines carry 0 for down or 1 for up, then the key code (21 for DPAD_LEFT), then 0. A
        // two-finger move gives one line per finger with action 2, its coordinates and its id (3,
        // then 7).
        assertEquals("keyEvent 0 21 0\nkeyEvent 1 21 0\nmultiTouchEvent 0 10 20 0\n"
                + "multiTouchEvent 2 10 20 3\nmultiTouchEvent 2 30 40 7\naccelerometerEvent 1 2 3\n",
                engine.calls());
    }

    @Test
    public void volumeKeysReachTheSystemEvenWhenTheEngineHandlesThem() throws Exception {
        bangbangracinghdlg game = Engine.start();
        engine.calls();
        int up = KeyEvent.KEYCODE_VOLUME_UP;
        // The engine still receives the volume key, but onKeyDown returns false, so the key also
        // goes on to the system.
        assertFalse(game.onKeyDown(up, new KeyEvent(KeyEvent.ACTION_DOWN, up)));
        assertEquals("keyEvent 0 24 0\n", engine.calls());
    }

    @Test
    public void secondFingerIsTakenFromTheActionBits() throws Exception {
        bangbangracinghdlg game = Engine.start();
        engine.calls();
        // The action is 5 | 1 << 8 = 261, so masking with 0xff gives ACTION_POINTER_DOWN (5) and
        // the index bits give pointer 1. Only that finger is sent, id 7 at (30, 40).
        game.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
        assertEquals("multiTouchEvent 5 30 40 7\n", engine.calls());
    }

    @Test
    public void glCallsAnswerWhileContextAndSurfaceExist() throws Exception {
        ActivityController<bangbangracinghdlg> controller = Engine.launchAccepted();
        bangbangracinghdlg game = controller.get();
        // Before any surface exists, makeCurrent and swapBuffers fail.
        assertFalse(game.makeCurrent());
        assertFalse(game.swapBuffers());
        Start.showSurface(game);
        assertTrue(game.makeCurrent());
        assertTrue(game.swapBuffers());
        assertTrue(game.unMakeCurrent());
        callback(game).surfaceDestroyed(game.surfaceView.getHolder());
        assertFalse(game.makeCurrent());
        assertFalse(game.swapBuffers());
        controller.pause().stop().destroy();
        // After destroy, unMakeCurrent fails too.
        assertFalse(game.unMakeCurrent());
    }

    /**
     * Idles the main looper first so any queued work that shows the dialog has run. It then checks
     * the message and that the dialog cannot be cancelled, and that the activity finishes only
     * once OK is clicked.
     */
    static void assertDialogFinishes(bangbangracinghdlg game, String message) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(game.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
    }

    private static SurfaceHolder.Callback callback(PbActivity game) {
        // Returns the first callback registered on the fake holder, which is enough here because
        // the tests drive a single callback.
        return shadowOf(game.surfaceView).getFakeSurfaceHolder().getCallbacks().iterator().next();
    }

    /** Two fingers, ids 3 and 7, at (10, 20) and (30, 40). */
    private static MotionEvent touch(int action) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(),
                new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Each pointer needs its own properties and coords object, and the ids 3 and 7 are what
        // the engine lines report.
        properties[0].id = 3;
        properties[1].id = 7;
        coords[0].x = 10;
        coords[0].y = 20;
        coords[1].x = 30;
        coords[1].y = 40;
        // The arguments after the coords are meta state 0, button state 0, x and y precision 1 and
        // 1, device 0, edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
