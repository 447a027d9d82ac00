/*
 * Robolectric tests of PackageInfo on recovery zips, zips that nest a system image, and SZB
 * firmware, reusing ArchiveTest's zip and szb builders. find opens a file with no rom_id, checks
 * that rom_id then equals the MD5 of the file's bytes, runs findPackage and returns the rom info
 * map that each test checks.
 */
package com.altevia.phone.util;

import static com.altevia.phone.util.ArchiveTest.szb;
import static com.altevia.phone.util.ArchiveTest.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altevia.phone.util.ErrDef.ErrorCode;
import com.altevia.phone.util.net.MD5Wrap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PackageInfoTest {
    /**
     * Every zip fixture carries this recovery script, and such zips are expected to report
     * package_type card_flash.
     */
    private static final String SCRIPT = "META-INF/com/google/android/updater-script";
    /**
     * device_id and android_version are expected to come from these two keys.
     */
    private static final String PROP = "ro.product.device=hammerhead\nro.build.version.release=4.4.2\n";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private PackageInfo info;

    @Before
    public void setUp() {
        UtilBase.setContext(RuntimeEnvironment.getApplication());
        info = new PackageInfo(RuntimeEnvironment.getApplication());
    }

    private Map<String, Object> find(File file, boolean readInfo) throws Exception {
        // A null rom_id leaves open to compute it from the file, as the next assertion shows.
        assertTrue(info.open(file.getPath(), null, ""));
        assertEquals(MD5Wrap.getMD5(Files.readAllBytes(file.toPath())), info.getRomInfo().get("rom_id"));
        assertTrue(info.findPackage(readInfo));
        return info.getRomInfo();
    }

    @Test
    public void recoveryZipReadsItsSystemBuildProp() throws Exception {
        // A system.img entry makes package_type2 "system", and the build.prop under system/
        // supplies the device and version.
        File rom = zip(folder.newFile("rom.zip"), SCRIPT, "", "system.img", "IMG", "system/build.prop", PROP);
        Map<String, Object> rom_info = find(rom, true);
        assertEquals("card_flash", rom_info.get("package_type"));
        assertEquals("system", rom_info.get("package_type2"));
        assertEquals("hammerhead", rom_info.get("device_id"));
        assertEquals("4.4.2", rom_info.get("android_version"));
        assertEquals("rom.zip", rom_info.get("package_name"));
        assertEquals(rom.getAbsolutePath(), rom_info.get("package_path"));
        assertTrue(info.isInfosUpdated());
    }

    @Test
    public void theOnlyBuildPropOrTheSystemImageIsRead() throws Exception {
        // A build.prop outside system/ is still read when it is the only one.
        File elsewhere = zip(folder.newFile("a.zip"), SCRIPT, "", "system.img", "IMG", "vendor/build.prop", PROP);
        assertEquals("hammerhead", find(elsewhere, true).get("device_id"));

        // A zip named system.img with its own system/build.prop, nested in b.zip, so the device
        // must be read from inside the image.
        File image = zip(folder.newFile("system.img"), "system/build.prop", "ro.product.device=mako\n");
        File inImage = zip(folder.newFile("b.zip"), SCRIPT, "", "system.img", image);
        assertEquals("mako", find(inImage, true).get("device_id"));
        assertTrue(info.isInfosUpdated());

        // With boot.img and no system.img, package_type2 is "other" and the build.prop is not
        // read, so there is no device_id and isInfosUpdated is false.
        File other = zip(folder.newFile("c.zip"), SCRIPT, "", "boot.img", "IMG", "system/build.prop", PROP);
        Map<String, Object> rom_info = find(other, true);
        assertEquals("other", rom_info.get("package_type2"));
        assertFalse(rom_info.containsKey("device_id"));
        assertFalse(info.isInfosUpdated());
    }

    @Test
    public void szbPackageListsItsImagesAndReadsTheSystemBuildProp() throws Exception {
        File image = zip(folder.newFile("system.img"), "build.prop", PROP);
        // bigger than one chunk of the hash
        File file = szb(folder.newFile("fw.szb"), new String[] { "boot.img", "boot", "B".repeat(100000) },
                new String[] { "system.img", "system", new String(Files.readAllBytes(image.toPath()), StandardCharsets.ISO_8859_1) });
        // Both readInfo values must give device_id and package_files, so an SZB package's
        // build.prop is read either way.
        for (boolean readInfo : new boolean[] { true, false }) {
            // A new PackageInfo on each pass, so the second pass starts clean.
            info = new PackageInfo(RuntimeEnvironment.getApplication());
            Map<String, Object> rom_info = find(file, readInfo);
            assertEquals("szb_flash", rom_info.get("package_type"));
            assertEquals("system", rom_info.get("package_type2"));
            Map<?, ?> files = (Map<?, ?>) rom_info.get("package_files");
            assertEquals(2, files.size());
            // Each package_files value is the folder that the partition's image was extracted to.
            assertTrue(new File(files.get("system").toString(), "system.img").isFile());
            assertEquals("hammerhead", rom_info.get("device_id"));
            assertTrue(info.isInfosUpdated());
        }
    }

    @Test
    public void encryptedAndUnknownFilesFail() throws Exception {
        // A given rom_id is kept even though findPackage then fails with WrongPassword.
        info.open(ArchiveTest.encryptedZip(folder.getRoot(), "pw").getPath(), "given-id", "wrong");
        assertFalse(info.findPackage(true));
        assertEquals(ErrorCode.WrongPassword, info.getLastError());
        assertEquals("given-id", info.getRomInfo().get("rom_id"));

        File junk = folder.newFile("junk.bin");
        Files.write(junk.toPath(), "nothing".getBytes());
        // Bytes that are neither zip nor SZB give UnSupportArchivedFile.
        info.open(junk.getPath(), null, "");
        assertFalse(info.findPackage(true));
        assertEquals(ErrorCode.UnSupportArchivedFile, info.getLastError());
    }
}
