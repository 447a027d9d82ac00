package com.altevia.phone.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShellUtilsTest {
    private final ShellUtils shell = ShellUtils.newInstance();

    @Test
    public void shAndSuGiveTheirOutput() {
        ShellUtils.CommandResult sh = shell.exec(Arrays.asList("echo one", "echo two"), false);
        assertEquals(0, sh.result);
        assertEquals("one\ntwo\n", sh.successMsg);
        assertNull(sh.errorMsg);

        assertEquals("0\n", shell.exec("id -u", true).successMsg);
    }

    @Test
    public void errorTextIsReadOnlyOnFailure() {
        ShellUtils.CommandResult failed = shell.exec("echo out; echo bad >&2; exit 3");
        assertEquals(3, failed.result);
        assertEquals("out\n", failed.successMsg);
        assertEquals("bad\n", failed.errorMsg);

        ShellUtils.CommandResult passed = shell.exec("echo warn >&2");
        assertEquals(0, passed.result);
        assertNull(passed.errorMsg);

        // more error text than a pipe holds
        ShellUtils.CommandResult much = shell.exec("yes err | head -n 50000 >&2; exit 3", 5);
        assertEquals(3, much.result);
        assertEquals(200000, much.errorMsg.length());
    }

    @Test
    public void listenerGetsEachLine() {
        List<String> lines = new ArrayList<String>();
        shell.exec("echo a; echo; echo b; echo c >&2; exit 1", false, true, 30, lines::add);
        assertEquals(Arrays.asList("msg:a", "msg:b", "c\n"), lines);
    }

    @Test
    public void timeoutEndsACommandThatRunsTooLong() {
        long start = System.currentTimeMillis();
        ShellUtils.CommandResult result = shell.exec("exec sleep 20", 1);
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertNotEquals(0, result.result);
    }

    @Test
    public void noCommandsGiveMinusOne() {
        assertEquals(-1, shell.exec((String[]) null, false).result);
        assertEquals(-1, shell.exec(new String[0], true).result);
        assertEquals("", shell.exec(new String[0], false).msg());
    }

    @Test
    public void execJniCmdAndIsRootGoThroughShellUtilV2() {
        assertEquals("hi\n", shell.execJniCmd("echo hi"));
        assertEquals("", shell.execJniCmd(new String[] { "nosuchcmd" }));
        assertTrue(shell.isRoot());
        assertTrue(shell.checkRootPermission());
    }
}
