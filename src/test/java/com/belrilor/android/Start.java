package com.belrilor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import javax.microedition.khronos.egl.EGLContext;

/**
 * README's start: launches the activity from the manifest's launcher intent in Robolectric, fires
 * the surface callbacks on its PbSurfaceView as the platform would, and prints whether it runs.
 * Not part of the default test run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        showSurface(activity);
        System.out.println(activity.getClass().getName()
                + (activity.isFinishing() ? " finished at the device gate" : " is running"));
    }

    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup();
    }

    /** The platform's part: the surface is created, then sized to the display. */
    static void showSurface(Activity activity) {
        PbSurfaceView view = ((PbActivity) activity).surfaceView;
        if (view == null)
            return;
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGB_565, EGLContext.DISPLAY_WIDTH,
                    EGLContext.DISPLAY_HEIGHT);
        }
    }
}
