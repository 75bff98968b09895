/*
 * Checks the game activity's services beyond rendering: save and configuration storage, the
 * analytics session and its events, the store page intent, shutdown and the error dialog. The
 * Engine rule captures what the engine prints, so a test compares engine.calls() against the
 * expected lines. Engine.start() launches the one accepted device and then fires the surface
 * callbacks, and Engine.launchAccepted() stops before the surface.
 */
package com.belrilor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.belrilor.bangbangracinghdlg.bangbangracinghdlg;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
    @Rule
    public Engine engine = new Engine();

    @Test
    public void saveDataIsWrittenAndReadBackAtTheAskedSize() throws Exception {
        bangbangracinghdlg game = Engine.start();
        // Before any save, checkSaveData is false and a load returns zeros at the asked size.
        assertFalse(game.checkSaveData());
        assertArrayEquals(new byte[3], game.loadGameData(3));
        game.saveGameData(new byte[] {1, 2, 3});
        game.saveConfigurationData(new byte[] {4, 5});
        assertTrue(game.checkSaveData());
        // A read shorter than what was saved is cut off, so 2 of {1, 2, 3} gives {1, 2}, and a
        // longer read is padded with zeros, so 4 gives {1, 2, 3, 0}.
        assertArrayEquals(new byte[] {1, 2}, game.loadGameData(2));
        assertArrayEquals(new byte[] {1, 2, 3, 0}, game.loadGameData(4));
        assertArrayEquals(new byte[] {4, 5, 0}, game.loadConfigurationData(3));
    }

    @Test
    public void analyticsSessionFollowsStartAndStop() throws Exception {
        ActivityController<bangbangracinghdlg> controller = Engine.launchAccepted();
        // The last argument is how many key/value pairs are sent, so with 2 the third pair,
        // car=blue, is dropped and the log shows {car=red, track=hill}.
        controller.get().sendFlurryEvent("race", new String[] {"car", "track", "car"},
                new String[] {"red", "hill", "blue"}, 2);
        // Both pairs fall within the count here, so the repeated key keeps the later value and the
        // log shows {car=blue}.
        controller.get().sendFlurryEvent("lap", new String[] {"car", "car"}, new String[] {"red", "blue"}, 2);
        // Pausing and stopping must end the session, and the expected log keeps the key and
        // package strings exactly as the game passes them.
        controller.pause().stop();
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
            logged.add(item.msg);
        assertEquals(List.of("onStartSession com.belrilor.bangbangracinghdlg YOUR_FLURRY_API_KEY",
                "logEvent race {car=red, track=hill}", "logEvent lap {car=blue}",
                "onEndSession com.belrilor.bangbangracinghdlg"), logged);
    }

    @Test
    public void marketPageOpensTheStoreUrl() throws Exception {
        bangbangracinghdlg game = Engine.start();
        // The game opens the store page through an ACTION_VIEW intent, which Robolectric records
        // instead of starting it.
        game.openMarketPage();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://m.tstore.co.kr/mp.jsp?pid=YOUR_TSTORE_PRODUCT_ID", intent.getDataString());
    }

    @Test
    public void shutdownFinishesOrKillsTheProcess() throws Exception {
        bangbangracinghdlg game = Engine.start();
        // With true the activity only finishes, and the process stays alive.
        game.beginShutdown(true);
        assertTrue(game.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // A second launch gives a fresh engine for the false case, and the calls() that follows
        // clears what that launch printed.
        game = Engine.start();
        engine.calls();
        // With false the engine is told cleanup and then quitAndWait, the process is killed and
        // the activity still finishes.
        game.beginShutdown(false);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals("cleanup\nquitAndWait\n", engine.calls());
        assertTrue(game.isFinishing());
    }

    @Test
    public void errorDialogFinishesTheActivity() throws Exception {
        bangbangracinghdlg game = Engine.start();
        // Dialog id 1 has the fixed title, no visible negative button and an empty message.
        game.showDialog(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("에러코드", shadowOf(dialog).getTitle().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals("", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click queued before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
    }
}
