/*
 * Checks the first-run report that SplashActivity sends before it moves on to MainActivity. Each
 * test gets a fresh StandIn rule, so the server's report list starts empty and the JVM's proxy
 * points at it. launch() is shared with AppStart and blocks until the splash finishes or about ten
 * seconds pass. The tests read the first-run flag through UserSettings.isFirstRun and expect one
 * recorded report per accepted send.
 */
package com.altevia.wmroot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.altevia.wmroot.UserSettings;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Rule
    public StandIn standIn = new StandIn();

    /** Launches the splash and waits for its report thread to finish it. */
    public static SplashActivity launch() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs main-looper work posted within the next 500 ms; the report thread runs apart from
        // the looper, so the loop below polls isFinishing instead.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Polls at most 200 times 50 ms, about 10 s; a splash that is still not finishing is
        // returned as it is, and the callers' assertions then fail.
        for (int i = 0; i < 200 && !splash.isFinishing(); i++) {
            Thread.sleep(50);
        }
        return splash;
    }

    @Test
    public void firstLaunchReportsThenOpensMainAndLaterLaunchSendsNothing() throws Exception {
        SplashActivity splash = launch();

        // Exactly one entry means the body's logs array held a single object.
        assertEquals(1, standIn.server.reports.size());
        JSONObject log = new JSONObject(standIn.server.reports.get(0));
        assertEquals("wmroot_android", log.getString("vPName"));
        assertEquals("2.4.0_beta2", log.getString("vPVersion"));
        assertEquals("0", log.getString("iActionType"));
        assertEquals("1000", log.getString("iPlatformId"));
        assertFalse(UserSettings.isFirstRun());
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The second launch sees the cleared first-run flag and sends nothing, so the count stays
        // at 1.
        launch();
        assertEquals(1, standIn.server.reports.size());
    }

    @Test
    public void refusedReportKeepsTheFlagAndIsSentAgain() throws Exception {
        // With this set the server answers FAIL; the splash must still finish, but it keeps the
        // first-run flag set.
        standIn.server.acceptReports = false;
        assertTrue(launch().isFinishing());
        assertTrue(UserSettings.isFirstRun());

        standIn.server.acceptReports = true;
        launch();
        assertEquals(1, standIn.server.reports.size());
        assertFalse(UserSettings.isFirstRun());
    }

    @Test
    public void channelIdComesFromTheManifestChannel() throws Exception {
        // Puts a channel value into the package's manifest meta-data before launch; the report's
        // iPlatformId is then expected to be its leading 25 instead of the 1000 seen without it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.altevia.wmroot")
                .applicationInfo.metaData.putString("UMENG_CHANNEL", "25_market");
        launch();
        assertEquals("25", new JSONObject(standIn.server.reports.get(0)).getString("iPlatformId"));
    }
}
