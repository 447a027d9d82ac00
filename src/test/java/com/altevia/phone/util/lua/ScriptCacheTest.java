package com.altevia.phone.util.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.altevia.phone.util.ErrDef.ErrorCode;
import com.altevia.phone.util.FileMan;
import com.altevia.phone.util.RC4Wrapper;
import com.altevia.phone.util.UtilBase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ScriptCacheTest {
    @Rule
    public StandIn standIn = new StandIn();
    private final ScriptCache cache = new ScriptCache();

    @Before
    public void setContext() {
        UtilBase.setContext(RuntimeEnvironment.getApplication());
    }

    /** A script in RC4Wrapper's format, written with RC4Wrapper: RC4 undoes itself. */
    private byte[] sbin(String script) throws Exception {
        File plain = File.createTempFile("script", ".lua");
        File packed = File.createTempFile("script", ".sbin");
        Files.write(plain.toPath(), ("WMS!" + script).getBytes());
        Files.write(packed.toPath(), "WMS!".getBytes());
        new RC4Wrapper().DecodeFile(plain.getPath(), packed.getPath());
        return Files.readAllBytes(packed.toPath());
    }

    @Test
    public void scriptsFromAssetsPlainAndPacked() {
        assertEquals("print(\"hello from lua\")\n",
                new String(ScriptCache.instance(RuntimeEnvironment.getApplication()).getScript("hello.lua", null)));
        assertEquals("print(\"hello from sbin\")\n", new String(cache.getScript("packed.sbin", null)));
        assertEquals("print(\"hello from sbin\")\n", new String(cache.getScriptFromAssets("packed.lua")));
        assertNull(cache.getScriptFromAssets("none.lua"));
    }

    @Test
    public void localPackedFile() throws Exception {
        File local = new File(FileMan.getWorkDir(), "scripts/local.sbin");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), sbin("print(1)"));
        assertEquals(local.getPath(), FileMan.getInstance().searchScript("local.sbin", ""));
        assertEquals("print(1)", new String(cache.getScript("local.sbin", null)));
    }

    @Test
    public void serverScriptIsDownloadedThenCached() throws Exception {
        File script = standIn.file("scripts/net.lua.sbin", sbin("print(2)"));
        assertEquals("print(2)", new String(cache.getScript("net.lua", null)));
        assertEquals(ErrorCode.NoError, cache.getLastError());

        script.delete();
        assertEquals("print(2)", new String(cache.getScript("net.lua", null)));
        standIn.file("given.sbin", sbin("print(3)"));
        assertEquals("print(3)", new String(cache.getScript("given.lua", "http://dl.flashhub.example/given.sbin")));
    }

    @Test
    public void serverErrors() {
        assertNull(cache.getScript("unknown.lua", null));
        assertEquals(ErrorCode.ServerError, cache.getLastError());

        System.clearProperty("http.proxyHost");
        assertNull(cache.getScript("unknown.lua", null));
        assertEquals(ErrorCode.NoNetWork, cache.getLastError());
    }
}
