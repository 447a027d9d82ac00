package com.altevia.phone.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.altevia.phone.util.Settings.ActionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void actionTypeNamesAreANewMapEachCall() {
        Map<ActionType, String> names = Settings.getActionTypeNames();
        assertEquals(ActionType.values().length, names.size());
        assertEquals("0", names.get(ActionType.AT_None));
        assertEquals("unlockbootloader", names.get(ActionType.AT_UnlockBootloader));
        names.clear();
        assertEquals("flash", Settings.getActionTypeNames().get(ActionType.AT_Flash));
    }

    @Test
    public void urlsAreBuiltOnTheApiHost() {
        Urls.switchHost(Urls.HostType.Backup);
        assertEquals("http://service.flashhub.example/api/", Urls.getApiHost());
        Urls.switchHost(Urls.HostType.Default);
        assertEquals("http://service.flashhub.example/api/get_script", Urls.findScript());
        assertEquals("http://service.flashhub.example/api/upload_flash_log", Urls.Feedback());
        assertEquals("http://dl.flashhub.example/rom/abc?_k=YOUR_DOWNLOAD_KEY&filename=rom.zip", Urls.RomDownloadUrl("rom.zip", "abc"));
        assertEquals("http://dl.flashhub.example/romlibrary-image/roms/images/a.png", Urls.RomIcon("a.png"));
        assertNull(Urls.getChannel());
    }

    @Test
    public void utsWritesItsMarkerLines() {
        Uts.log("t", "tag", "info", "bd");
        Uts.log("t", "tag", "info", 1);
        Uts.push("info", 1);
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Settings.TAG)) {
            lines.add(item.msg);
        }
        assertEquals(List.of("-----------------uts log1 ----------------", "-----------------uts log2 ----------------",
                "-----------------uts push ----------------"), lines);
    }
}
