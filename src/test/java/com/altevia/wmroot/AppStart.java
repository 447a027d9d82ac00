package com.altevia.wmroot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.altevia.wmroot.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * The app's start in its host (README: mvn -q test -Dtest=AppStart): the stats stand-in runs, the
 * JVM's proxy points at it, and Robolectric launches SplashActivity, the manifest's launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        StandInServer server = new StandInServer(Files.createTempDirectory("stand-in").toFile());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            for (int i = 0; i < 200 && !splash.isFinishing(); i++) {
                Thread.sleep(50);
            }
            System.out.println("stand-in received reports: " + server.reports);
            Intent next = shadowOf(splash).getNextStartedActivity();
            System.out.println("screen opened: " + (next == null ? "none" : next.getComponent().getClassName())
                    + "; splash finished: " + splash.isFinishing());
        } finally {
            server.stop();
        }
    }
}
