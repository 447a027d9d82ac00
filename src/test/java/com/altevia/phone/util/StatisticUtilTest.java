package com.altevia.phone.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatisticUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static List<String> sent() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private String channel(String value) {
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        metaData.remove("UMENG_CHANNEL");
        if (value != null) {
            metaData.putString("UMENG_CHANNEL", value);
        }
        return StatisticUtil.initChannel(app);
    }

    @Test
    public void channelIdIsThePartBeforeTheUnderscore() {
        assertEquals("1000", StatisticUtil.initChannel(app));
        assertEquals("25", channel("25_market"));
        assertEquals("1000", channel("market"));
        assertEquals("1000", channel(null));
        assertEquals("setChannel 1000_official", sent().get(sent().size() - 2));
        assertEquals("setDebugMode false", sent().get(sent().size() - 1));
    }

    @Test
    public void eventsReachTheAnalyticsAgent() {
        StatisticUtil.onEvent(app, StatisticUtil.EventIdRootStart, Collections.singletonMap("Result", "SUCCEED"));
        StatisticUtil.onEvent(app, StatisticUtil.EventIdRootStart, null);
        StatisticUtil.onEvent(app, StatisticUtil.EventIdFlashResult, StatisticUtil.EventArgResultName, "FAILED");
        StatisticUtil.onEventValue(app, StatisticUtil.EventIdFlashResult, "Result", "SUCCEED", 30);
        StatisticUtil.onEventValue(app, StatisticUtil.EventIdRmRootResult, null, 5);
        assertEquals(List.of("onEvent RootBegan {Result=SUCCEED}", "onEvent RootBegan", "onEvent FlashResult {Result=FAILED}",
                "onEventValue FlashResult {Result=SUCCEED} 30", "onEventValue RemoveRootResult {} 5"), sent());
    }
}
