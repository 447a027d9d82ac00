/*
 * Robolectric tests of the archive handlers SZBTool, UtilsZip and UnPack, built on fixture
 * helpers. zip writes entries with java.util.zip. zipProgram runs the external zip command, which
 * encryptedZip needs because java.util.zip can't write password-protected entries. szb lays out an
 * SZB file byte by byte. setContext runs before each test because the handlers and FileMan read
 * the Context from UtilBase, and every file lives in a TemporaryFolder made fresh for each test.
 */
package com.altevia.phone.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.altevia.phone.util.ErrDef.ErrorCode;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Context context;

    @Before
    public void setContext() {
        context = RuntimeEnvironment.getApplication();
        UtilBase.setContext(context);
    }

    /** A zip of name/content pairs; a name ending in "/" is a folder. */
    static File zip(File file, Object... entries) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries come in name/content pairs; content is either a String, written in the
            // default charset, or a File whose bytes are copied, which lets a test nest one zip
            // inside another.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write(entries[i + 1] instanceof File ? Files.readAllBytes(((File) entries[i + 1]).toPath())
                        : ((String) entries[i + 1]).getBytes());
            }
        }
        return file;
    }

    /** Runs the zip program in dir. */
    static void zipProgram(File dir, String... args) throws Exception {
        // -q keeps zip quiet; the assertion needs exit code 0, so these tests need a zip command
        // on the PATH.
        ProcessBuilder zip = new ProcessBuilder("zip", "-q");
        zip.command().addAll(Arrays.asList(args));
        assertEquals(0, zip.directory(dir).start().waitFor());
    }

    /** A zip encrypted with password. */
    static File encryptedZip(File dir, String password) throws Exception {
        Files.write(new File(dir, "s.img").toPath(), "secret".getBytes());
        // -P sets the password on the command line for the single entry s.img, which holds
        // "secret".
        zipProgram(dir, "-P", password, "enc.zip", "s.img");
        return new File(dir, "enc.zip");
    }

    /** An SZB file per SZBTool's layout: images as file name, partition name, bytes. */
    static File szb(File file, String[]... images) throws Exception {
        // The header is 256 bytes plus one 256-byte little-endian record per image, and the image
        // data follows it back to back; three images give a 1024-byte header.
        ByteBuffer header = ByteBuffer.allocate(256 + 256 * images.length).order(ByteOrder.LITTLE_ENDIAN);
        // Magic bytes go at offset 0 and the image count as an int at offset 84.
        header.put("LmSzBfMt".getBytes()).putInt(84, images.length);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < images.length; i++) {
            // Record i starts at 256 + 256 * i: file name at +0, partition name at +64, data
            // offset at +100, a fixed value at +104 and length at +108.
            int entry = 256 + 256 * i;
            header.position(entry);
            header.put(images[i][0].getBytes());
            header.position(entry + 64);
            header.put(images[i][1].getBytes());
            // For the first test's three images, the offsets run 1024, 1033 and 1051, because
            // "BOOT-DATA" is 9 bytes and "SYSTEM-DATA-LONGER" is 18.
            header.putInt(entry + 100, header.capacity() + data.size());
            header.putInt(entry + 104, 0x5F5E100);
            // length() counts chars, and ISO-8859-1 writes each char as one byte, so the stored
            // length matches the bytes and any binary content fits in a String.
            header.putInt(entry + 108, images[i][2].length());
            data.write(images[i][2].getBytes(StandardCharsets.ISO_8859_1));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(data.toByteArray());
        }
        return file;
    }

    @Test
    public void szbImagesListExistAndExtractWithTheirOwnBytes() throws Exception {
        // One image has no file name and one has no data; the test expects the nameless one to be
        // listed under its partition name and the empty one to be left out.
        File file = szb(folder.newFile("fw.szb"), new String[] { "boot.img", "boot", "BOOT-DATA" },
                new String[] { "", "system", "SYSTEM-DATA-LONGER" }, new String[] { "none.img", "cache", "" });
        // DumpUnPack's check_type detects SZB from the file's content, while an empty file gives
        // "".
        assertEquals("SZB", new DumpUnPack(context).check_type(file.getPath(), ""));
        assertEquals("", SZBTool.checkType(folder.newFile("other.bin").getPath()));

        SZBTool szb = new SZBTool(context);
        assertTrue(szb.open(file.getPath(), ""));
        assertEquals(new HashSet<String>(Arrays.asList("boot.img", "system")), new HashSet<String>(szb.list("")));
        assertEquals(Arrays.asList("boot.img"), szb.list("*.img"));
        assertTrue(szb.exists("boot.img"));
        assertFalse(szb.exists("none.img"));
        assertFalse(szb.isDir("boot.img"));

        File out = folder.newFolder("out");
        // A stale file at the target must be replaced, not kept or appended to.
        Files.write(new File(out, "boot.img").toPath(), "AN OLDER BOOT IMAGE".getBytes());
        assertTrue(szb.extract(out.getPath(), ""));
        assertEquals("BOOT-DATA", new String(Files.readAllBytes(new File(out, "boot.img").toPath())));
        assertEquals("SYSTEM-DATA-LONGER", new String(Files.readAllBytes(new File(out, "system").toPath())));
        Map<String, String> parts = new HashMap<String, String>();
        parts.put("boot.img", "boot");
        parts.put("system", "system");
        // getImageInfo maps each listed name to its partition, for the same two images.
        assertEquals(parts, szb.getImageInfo(file.getPath()));

        szb.close();
        // close drops the opened file, after which list is empty.
        assertTrue(szb.list("").isEmpty());
    }

    @Test
    public void szbExtractFailsForANameThatLeavesTheOutputFolderOrAShortImage() throws Exception {
        // A "../" name would land outside out; extract must fail with ExtractError and write
        // nothing beside the folder.
        File file = szb(folder.newFile("evil.szb"), new String[] { "../escape.img", "boot", "X" });
        SZBTool szb = new SZBTool(context);
        szb.open(file.getPath(), "");
        File out = folder.newFolder("out");
        assertFalse(szb.extract(out.getPath(), ""));
        assertEquals(ErrorCode.ExtractError, szb.getLastError());
        assertFalse(new File(folder.getRoot(), "escape.img").exists());

        File cut = szb(folder.newFile("cut.szb"), new String[] { "boot.img", "boot", "BOOT-DATA" });
        // Cutting 4 bytes makes the last image's declared length run past the end of the file:
        // open still succeeds, but extract must fail.
        try (RandomAccessFile raf = new RandomAccessFile(cut, "rw")) {
            raf.setLength(raf.length() - 4);
        }
        szb.close();
        assertTrue(szb.open(cut.getPath(), ""));
        assertFalse(szb.extract(out.getPath(), ""));
        assertEquals(ErrorCode.ExtractError, szb.getLastError());
    }

    @Test
    public void zipThroughTheUnzipTool() throws Exception {
        Files.write(folder.newFile("system.img").toPath(), "IMG".getBytes());
        Files.write(new File(folder.newFolder("dir"), "a.txt").toPath(), "text".getBytes());
        // -r recurses into dir, so the archive holds system.img, dir/ and dir/a.txt in that order,
        // which the list assertions rely on.
        zipProgram(folder.getRoot(), "-r", "pkg.zip", "system.img", "dir");
        File file = new File(folder.getRoot(), "pkg.zip");
        UtilsZip zip = new UtilsZip(context);
        assertEquals("ZIP", zip.checkType(file.getPath(), ""));
        assertTrue(zip.open(file.getPath(), ""));
        assertEquals("ZIP", zip.getType());
        assertEquals(Arrays.asList("system.img", "dir/", "dir/a.txt"), zip.list(""));
        assertEquals(Arrays.asList("dir/a.txt"), zip.list("*.txt"));
        // "dir/" matches too, because '*' can match an empty run.
        assertEquals(Arrays.asList("dir/", "dir/a.txt"), zip.findFile("dir/*"));
        // exists must accept a backslash as a separator.
        assertTrue(zip.exists("dir\\a.txt"));
        assertTrue(zip.isDir("dir/"));
        assertFalse(zip.isDir("dir/a.txt"));
        assertEquals(Arrays.asList("system.img", "dir/", "dir/a.txt"), zip.listAll(file.getPath()));

        File out = folder.newFolder("out");
        // A single name as the filter extracts just that entry, keeping its folder path under out.
        assertTrue(zip.extract(out.getPath(), "dir/a.txt"));
        assertEquals("text", new String(Files.readAllBytes(new File(out, "dir/a.txt").toPath())));
        assertFalse(new File(out, "system.img").exists());
        // extract2 returns the paths it wrote, in archive order, so the third is the nested file.
        List<String> extracted = zip.extract2(folder.newFolder("out2").getPath(), "");
        assertEquals(3, extracted.size());
        assertTrue(extracted.get(2).endsWith("out2/dir/a.txt"));
        // easyExtract opens, extracts and reports an ErrorCode in one call.
        assertEquals(ErrorCode.NoError, zip.easyExtract(file.getPath(), folder.newFolder("out3").getPath(), "system.img", ""));
        assertTrue(new File(folder.getRoot(), "out3/system.img").exists());
    }

    @Test
    public void zipErrors() throws Exception {
        File enc = encryptedZip(folder.getRoot(), "pw");
        File junk = folder.newFile("junk.zip");
        Files.write(junk.toPath(), "no zip".getBytes());
        UtilsZip zip = new UtilsZip(context);
        // checkType gives "encrypted" for a password-protected zip and "" for bytes that are no
        // zip.
        assertEquals("encrypted", zip.checkType(enc.getPath(), ""));
        assertEquals("", zip.checkType(junk.getPath(), ""));

        // A wrong password fails open with WrongPassword, and extract after it fails too.
        assertFalse(zip.open(enc.getPath(), "wrong"));
        assertEquals(ErrorCode.WrongPassword, zip.getLastError());
        assertFalse(zip.extract(folder.newFolder("out").getPath(), ""));
        assertFalse(new UtilsZip(context).open(junk.getPath(), ""));
        // The same instance can then be opened with the right password.
        assertTrue(zip.open(enc.getPath(), "pw"));
        assertEquals(Arrays.asList("s.img"), zip.list(""));

        File out = folder.newFolder("out2");
        // Only a failure is asserted for the wrong password, not which ErrorCode.
        assertNotEquals(ErrorCode.NoError, zip.easyExtract(enc.getPath(), out.getPath(), "s.img", "wrong"));
        assertEquals(ErrorCode.NoError, zip.easyExtract(enc.getPath(), out.getPath(), "s.img", "pw"));
        assertEquals("secret", new String(Files.readAllBytes(new File(out, "s.img").toPath())));
    }

    @Test
    public void unpackPicksTheToolForAFile() throws Exception {
        File file = zip(folder.newFile("pkg.zip"), "system.img", "IMG", "a.txt", "text");
        // A null type gives the typeless handler, whose easy* calls find each file's type
        // themselves.
        UnPack unpack = UnPack.new_unpack(context, null);
        assertEquals("", unpack.getType());
        assertEquals(Arrays.asList("a.txt"), unpack.easyList(file.getPath(), "*.txt", ""));
        File out = folder.newFolder("out");
        assertEquals(ErrorCode.NoError, unpack.easyExtract(file.getPath(), out.getPath(), "", "", null));
        assertTrue(new File(out, "a.txt").exists());
        assertEquals(Arrays.asList("system.img"), unpack.easyExtract2(file.getPath(), folder.newFolder("o2").getPath(), "*.img", "", null));
        // An empty password on the encrypted zip gives WrongPassword.
        assertEquals(ErrorCode.WrongPassword, unpack.easyExtract(encryptedZip(folder.getRoot(), "pw").getPath(), out.getPath(), "", "", null));
        // opens, as its image needs no password, but its other entry does
        File mixed = folder.newFolder("mixed");
        Files.write(new File(mixed, "a.img").toPath(), "IMG".getBytes());
        Files.write(new File(mixed, "b.txt").toPath(), "text".getBytes());
        // The two runs of zip write into the same m.zip: a.img goes in without a password, then
        // b.txt is added with one.
        zipProgram(mixed, "m.zip", "a.img");
        zipProgram(mixed, "-P", "pw", "m.zip", "b.txt");
        assertEquals(ErrorCode.WrongPassword, unpack.easyExtract(new File(mixed, "m.zip").getPath(), out.getPath(), "", "", null));
        assertTrue(UnPack.new_unpack(context, "SZB") instanceof SZBTool);
        assertTrue(UnPack.new_unpack(context, "ZIP") instanceof UtilsZip);
    }

    @Test
    public void compressWritesTheInputAsAnEntryNamedAfterIt() throws Exception {
        File log = folder.newFile("flash.log");
        Files.write(log.toPath(), "twenty bytes of log\n".getBytes());
        File out = new File(folder.getRoot(), "log.zip");
        // 0 means success; the entry is named with the input path exactly as given, not just its
        // file name.
        assertEquals(0, UtilsZip.compress(log.getPath(), out.getPath()));
        try (ZipFile zip = new ZipFile(out)) {
            assertArrayEquals(new Object[] { log.getPath() }, zip.stream().map(ZipEntry::getName).toArray());
            assertEquals("twenty bytes of log\n", new String(zip.getInputStream(zip.getEntry(log.getPath())).readAllBytes()));
        }
        // A target folder that doesn't exist gives -1, so compress doesn't make parent folders.
        assertEquals(-1, UtilsZip.compress(log.getPath(), new File(folder.getRoot(), "no/dir/log.zip").getPath()));
    }
}
