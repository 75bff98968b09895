package com.belrilor.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.belrilor.bangbangracinghdlg.bangbangracinghdlg;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.khronos.egl.EGLContext;

/** Collects the lines that the engine stand-in prints, and sets the device that the test asks for. */
public class Engine extends ExternalResource {
    private final ByteArrayOutputStream lines = new ByteArrayOutputStream();
    private PrintStream console;

    @Override
    protected void before() {
        PbActivity.audio = null;
        EGLContext.initializeFails = false;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        console = System.out;
        System.setOut(new PrintStream(lines, true));
    }

    @Override
    protected void after() {
        System.setOut(console);
    }

    /** What the engine was told since the last call, without what the Java side prints. */
    String calls() {
        String told = lines.toString().replaceAll("(eglSurface|Surface Changed).*\n", "");
        lines.reset();
        return told;
    }

    static void device(String simOperator, String model, String manufacturer) {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimOperator(simOperator);
        ShadowBuild.setModel(model);
        ShadowBuild.setManufacturer(manufacturer);
    }

    /** The accepted device, launched; the surface is the test's to fire. */
    @SuppressWarnings("unchecked")
    static ActivityController<bangbangracinghdlg> launchAccepted() throws Exception {
        device("22201", "LG-P880", "LGE");
        return (ActivityController<bangbangracinghdlg>) Start.launch();
    }

    static bangbangracinghdlg start() throws Exception {
        bangbangracinghdlg game = launchAccepted().get();
        Start.showSurface(game);
        return game;
    }
}
