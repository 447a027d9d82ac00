/*
 * Shows the splash layout, then after 500 ms hands off to a background thread that decides what to
 * report and opens the main screen. On the first run, that thread reports the app name, version,
 * action type and channel through HttpDataClient. It then starts MainActivity and finishes this
 * activity. CHANNEL_ID is a shared static field: onCreate writes it before the delayed task is
 * posted, and the background thread reads it.
 */
package com.altevia.wmroot.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.altevia.phone.util.StatisticUtil;
import com.altevia.phone.util.StringUtil;
import com.altevia.phone.util.UtilBase;
import com.altevia.phone.util.net.HttpDataClient;
import com.altevia.wmroot.R;
import com.altevia.wmroot.UserSettings;

public class SplashActivity extends BaseActivity {
    public static final String Version = "2.4.0_beta2";
    public static final String vPName = "wmroot_android";
    public static final String iActionType = "0";
    public static String CHANNEL_ID ="1000";

    private Handler handler = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_splash);
        super.onCreate(savedInstanceState);

        // Assigned before the delayed post, so the report sends this value rather than the initial
        // "1000".
        CHANNEL_ID = StatisticUtil.initChannel(SplashActivity.this);

        handler = new Handler();
        handler.postDelayed(runnable, 500);
    }

    @Override
    protected void onDestroy() {
        // Cancels the delayed post if the activity is destroyed within 500 ms; a background thread
        // that has already started keeps running.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // The report is a network call, so it runs on a new thread rather than the main thread
            // that runs this Runnable.
            new Thread(checkFirstlyRunnable).start();
        }
    };


    /**
     * 检测是否第一次运行版本
     */
    private Runnable checkFirstlyRunnable = new Runnable() {
        @Override
        public void run() {

            if (UserSettings.isFirstRun()) {
                HttpDataClient client = new HttpDataClient();
                String versionStr = UtilBase.getVersion();
                // With no version from UtilBase, the Version constant is reported instead.
                if (StringUtil.isEmpty(versionStr)) {
                    versionStr = Version;
                }
                boolean ret = client.report(vPName, versionStr, iActionType, CHANNEL_ID);

                // The first-run flag is cleared only after a successful report, so a failed report
                // is attempted again on the next launch.
                if (ret) {
                    UserSettings.setFirstRun(false);
                }
            }


            Intent i = new Intent(SplashActivity.this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);

            finish();
        }
    };
}
