package com.altevia.phone.util.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altevia.phone.util.FileMan;
import com.altevia.phone.util.FileMan.FileType;
import com.altevia.phone.util.ProgressManager;
import com.altevia.phone.util.Urls;
import com.altevia.phone.util.UtilBase;
import com.altevia.phone.util.lua.LuaParams;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import standin.StandIn;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HttpDataClientTest {
    private static final String DL = "http://dl.flashhub.example/";
    @Rule
    public StandIn standIn = new StandIn();
    private final HttpDataClient client = new HttpDataClient();

    @Before
    public void setContext() {
        UtilBase.setContext(RuntimeEnvironment.getApplication());
    }

    private static TreeMap<String, Object> params(Object... pairs) {
        TreeMap<String, Object> map = new TreeMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** A progress manager in a download step that ends at end, keeping each overall progress. */
    private static ProgressManager progressManager(List<Integer> progress, int end) {
        ProgressManager manager = new ProgressManager() {
            @Override
            public void callBack(int step, String stepMsg, int stepProgress, int overall, String progressMsg) {
                progress.add(overall);
            }

            @Override
            public void exitWithError(Object error) {
            }
        };
        manager.nextStep("download", end);
        return manager;
    }

    private String romHash() throws Exception {
        return StandInServer.md5(Files.readAllBytes(standIn.file("roms/rom.zip", "ROM".getBytes()).toPath()));
    }

    @Test
    public void getPlainAndDecrypted() throws Exception {
        standIn.file("scripts/plain.txt", "hello".getBytes());
        standIn.file("scripts/secret.bin", HttpDataClient.encryptHttpBuffer("secret"));
        assertEquals("hello", new String(HttpDataClient.get(DL + "scripts/plain.txt", false)));
        assertEquals("secret", new String(HttpDataClient.get(DL + "scripts/secret.bin", true)));
        assertNull(HttpDataClient.get(DL + "scripts/none.txt", false));
        assertTrue(HttpDataClient.isNetworkAvailiable());
    }

    @Test
    public void reportIsTrueOnlyWhenTheServerAnswersOk() {
        assertTrue(client.report("wmroot_android", "2.4.0", "0", "25"));
        assertEquals("{\"vPName\":\"wmroot_android\",\"vPVersion\":\"2.4.0\",\"iActionType\":\"0\",\"iPlatformId\":\"25\"}",
                standIn.server.reports.get(0));
        standIn.server.acceptReports = false;
        assertFalse(client.report("wmroot_android", "2.4.0", "0", "25"));
    }

    @Test
    public void postRequestSendsAnRc4BodyWithItsMd5AsBufkey() throws Exception {
        standIn.file("scripts/root.sbin", "x".getBytes());
        ResponseResult found = client.postRequest(Urls.findScript(), params("script_name", "root.sbin", "client", "android"));
        assertEquals(0, found.code);
        assertEquals(DL + "scripts/root.sbin", found.toMap().get("script_url"));

        ResponseResult missing = client.postRequest(Urls.RomInfo(), params("rom_hash", "0000"));
        assertEquals(-2, missing.code);
        assertEquals("ROM_NOT_FOUND", missing.toMap().get("error"));

        System.clearProperty("http.proxyHost");
        assertEquals(HttpDataClient.E_Code_Can_Not_Resolve_Host, client.postRequest(Urls.findScript(), params()).code);
    }

    @Test
    public void postWithTreeMapAndLuaParamsAndRomList() throws Exception {
        String hash = romHash();
        assertEquals(DL + "big-dl/roms/rom.zip", client.post(Urls.GetRom(), params("rom_hash", hash)).toMap().get("rom_url"));

        LuaParams lua = new LuaParams();
        lua.put("rom_hash", hash);
        assertEquals(0, HttpDataClient.post(Urls.GetRom(), lua).code);
        assertEquals("{\"rom_hash\":\"" + hash + "\"}", HttpDataClient.json_encode(lua));

        ResponseResult list = client.postRequestRomList(Urls.getRomList(), params());
        List<?> roms = (List<?>) list.toMap().get("roms");
        assertEquals(hash, ((Map<?, ?>) roms.get(0)).get("rom_hash"));
        assertEquals(3, ((Map<?, ?>) roms.get(0)).get("size"));
    }

    @Test
    public void romUrlRomInfoAndDownload() throws Exception {
        String hash = romHash();
        Map<String, Object> rom = HttpDataClient.requestRomUrl(hash);
        assertEquals(DL + "android-big-dl/roms/rom.zip", rom.get("rom_url"));
        assertEquals("ROM", new String(HttpDataClient.get(rom.get("rom_url").toString(), false)));
        assertNull(HttpDataClient.requestRomUrl("0000"));

        HashMap<String, String> query = new HashMap<String, String>();
        query.put("rom_id", hash);
        client.getRomInfoFromServer(Urls.RomInfo(), "", query);
        assertEquals("rom.zip", HttpDataWrap.getMapForJson(client.get_responseStr()).get("rom_name"));

        File target = new File(FileMan.getFileTargetPath("rom.zip", FileType.FT_Files));
        Files.write(target.toPath(), "AN OLDER ROM".getBytes());
        assertEquals(0, HttpDataClient.downLoadFile(DL + "roms/rom.zip", "rom.zip"));
        assertEquals("ROM", new String(Files.readAllBytes(target.toPath())));
        assertEquals(1, HttpDataClient.downLoadFile(DL + "roms/none.zip", "none.zip"));
        new File(FileMan.getFileTargetPath("folder", FileType.FT_Files)).mkdirs();
        assertEquals(1, HttpDataClient.downLoadFile(DL + "roms/rom.zip", "folder"));
    }

    @Test
    public void postFileUploadsTheFile() throws Exception {
        File log = File.createTempFile("flash", ".log");
        Files.write(log.toPath(), "line 1\r\nline 2".getBytes());
        ResponseResult result = client.postFile(params("url", Urls.Feedback(), "params", "{\"id\":1}", "file_path", log.getPath()));
        assertEquals(0, result.code);
        assertArrayEquals(Files.readAllBytes(log.toPath()),
                Files.readAllBytes(new File(standIn.folder, "uploads/" + log.getName()).toPath()));
    }

    @Test
    public void helpers() {
        Map<String, Object> map = new TreeMap<String, Object>(params("a", 1, "b", 2));
        assertEquals(Arrays.asList("a", "b"), HttpDataClient.getMapKyes(map));
        assertEquals(Urls.getApiHost() + "get_script", HttpDataClient.mk_url("get_script"));
        assertNull(HttpDataClient.mk_url(null));
        assertEquals("{\"list\":[1,{\"k\":\"v\"}]}", HttpDataWrap.MapToJson(params("list", Arrays.asList(1, params("k", "v")))));
    }

    @Test
    public void filesNeedDownloadWhenMissingOrDifferent() throws Exception {
        standIn.file("dependent/same.bin", "same".getBytes());
        standIn.file("dependent/changed.bin", "new".getBytes());
        standIn.file("dependent/longer.bin", "longer".getBytes());
        standIn.file("dependent/missing.bin", "missing".getBytes());
        FileMan files = FileMan.getInstance();
        Files.write(new File(files.getFilePath("same.bin", FileType.FT_Files)).toPath(), "same".getBytes());
        Files.write(new File(files.getFilePath("changed.bin", FileType.FT_Files)).toPath(), "old".getBytes());
        Files.write(new File(files.getFilePath("longer.bin", FileType.FT_Files)).toPath(), "long".getBytes());
        List<String> names = Arrays.asList("same.bin", "changed.bin", "longer.bin", "missing.bin", "absent.bin");

        List<Map<Object, Object>> need = new ArrayList<Map<Object, Object>>();
        assertTrue(client.getFilesNeedDwonload(names, need, FileType.FT_Files, true));
        List<Object> needed = new ArrayList<Object>();
        for (Map<Object, Object> info : need) {
            needed.add(info.get("filename"));
        }
        assertEquals(Arrays.asList("changed.bin", "longer.bin", "missing.bin"), needed);
        assertFalse(client.getFilesNeedDwonload(names, new ArrayList<Map<Object, Object>>(), FileType.FT_Files, false));
    }

    @Test
    public void downloadFilesReportsProgress() throws Exception {
        byte[] big = new byte[300000];
        Arrays.fill(big, (byte) 7);
        standIn.file("dependent/a.bin", big);
        standIn.file("dependent/b.bin", "bee".getBytes());
        List<Integer> progress = new ArrayList<Integer>();
        ProgressManager manager = progressManager(progress, 80);

        assertTrue(new HttpDataClient().downloadFiles(Arrays.asList("a.bin", "b.bin"), FileType.FT_Files, false, manager, 100));
        assertArrayEquals(big, Files.readAllBytes(new File(FileMan.getInstance().getLocalFilePath("a.bin", FileType.FT_Files)).toPath()));
        assertEquals("bee", new String(Files.readAllBytes(new File(FileMan.getInstance().getLocalFilePath("b.bin", FileType.FT_Files)).toPath())));
        assertEquals(Integer.valueOf(80), progress.get(progress.size() - 1));
        assertTrue(progress.size() > 3);
        assertTrue(manager.getStepProgressMsg().endsWith("(292.97KB/292.97KB)"));

        // beside a missing file, one of the server's size with other bytes: its resumed download fails
        standIn.file("dependent/c.bin", "sea".getBytes());
        Files.write(new File(FileMan.getInstance().getLocalFilePath("b.bin", FileType.FT_Files)).toPath(), "bed".getBytes());
        assertFalse(new HttpDataClient().downloadFiles(Arrays.asList("b.bin", "c.bin"), FileType.FT_Files, false, manager, 100));

        // one that the server has, beside one that it lacks: nothing is downloaded
        standIn.file("dependent/d.bin", "dee".getBytes());
        assertFalse(new HttpDataClient().downloadFiles(Arrays.asList("d.bin", "lost.bin"), FileType.FT_Files, false, manager, 100));
        assertEquals("", FileMan.getInstance().getLocalFilePath("d.bin", FileType.FT_Files));
    }

    @Test
    public void downloadNameThatLeavesTheFolderIsRefused() throws Exception {
        standIn.file("dependent/evil.bin", "evil".getBytes());
        ProgressManager manager = progressManager(new ArrayList<Integer>(), 100);
        assertFalse(client.downloadFiles(Arrays.asList("../evil.bin"), FileType.FT_Files, false, manager, 100));
        assertFalse(new File(FileMan.getWorkDir(), "evil.bin").exists());
    }
}
