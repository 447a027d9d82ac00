/*
 * Runs the app's launch end to end under Robolectric and prints what happened rather than
 * asserting anything. The StandIn rule first starts StandInServer and points the JVM's HTTP proxy
 * at it. SplashActivityTest.launch then drives the splash until it finishes, and the output lists
 * the reports the server took and which activity the splash opened.
 */
package com.altevia.wmroot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.altevia.wmroot.ui.SplashActivity;
import com.altevia.wmroot.ui.SplashActivityTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandIn;

/**
 * The app's start in its host (README: mvn -q test -Dtest=AppStart): the stats stand-in runs, the
 * JVM's proxy points at it, and Robolectric launches SplashActivity, the manifest's launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void start() throws Exception {
        // Sends Android log output, including the MobclickAgent lines, to standard output so the
        // run shows them.
        ShadowLog.stream = System.out;
        SplashActivity splash = SplashActivityTest.launch();
        System.out.println("stand-in received reports: " + standIn.server.reports);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // next is null when the splash started no activity, for example when launch stopped
        // waiting before the splash finished.
        System.out.println("screen opened: " + (next == null ? "none" : next.getComponent().getClassName())
                + "; splash finished: " + splash.isFinishing());
    }
}
