package com.altevia.phone.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.altevia.phone.util.ErrDef.ErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** On this machine's /proc, which holds no vold, fuse or mmc card, and Robolectric's storage. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private String storage;

    @Before
    public void mountStorage() {
        UtilBase.setContext(RuntimeEnvironment.getApplication());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        ShadowStatFs.registerStats(storage, 1000, 600, 500); // 500 blocks of 4096 bytes free
    }

    @Test
    public void newSdcardUtilsFallsBackToTheSystemStorage() {
        NewSdcardUtils.init(true);
        assertNull(NewSdcardUtils.getInternalSdcardPath(false));
        assertNull(NewSdcardUtils.getExternalSdcardPath(false));
        assertEquals(storage, NewSdcardUtils.getInternalSdcardPath(true));
        assertEquals(storage, NewSdcardUtils.getExternalSdcardPath(true));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(NewSdcardUtils.getInternalSdcardPath(true));
    }

    @Test
    public void legacyScanReadsProcMounts() {
        SdcardUtils.initSdcardEnvironment(true);
        assertEquals("/", SdcardUtils.getSdcard("/")._mount_point);
        assertNull(SdcardUtils.getSdcard("/no/such/mount"));
        assertNull(SdcardUtils.getSdcardPath(true));
        assertNull(SdcardUtils.getSdcardPath());
        assertNull(SdcardUtils.getSdcard(true, false));
        assertNull(SdcardUtils.getSdcard(false));
        assertNull(SdcardUtils.getPartitionName("/"));
        assertNull(SdcardUtils.getPartitionMountPath("vda"));
        assertFalse(SdcardUtils.isExternalSdcard(179, 33));

        assertEquals("/given", SdcardUtils.getSdcardPath(SdcardUtils.SD_SPECIAL, "/given"));
        assertNull(SdcardUtils.getSdcardPath(SdcardUtils.SD_DEFAULT, "/given"));
        assertNull(SdcardUtils.getSdcardPath(9, "/given"));
        assertEquals(SdcardUtils.SD_INTERNAL, SdcardUtils.parseSdcardType("internal"));
        assertEquals(SdcardUtils.SD_EXTERNAL, SdcardUtils.parseSdcardType("external"));
        assertEquals(SdcardUtils.SD_DEFAULT, SdcardUtils.parseSdcardType(null));
        assertEquals(SdcardUtils.SD_SPECIAL, SdcardUtils.parseSdcardType("/mnt/usb"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void partitionNameOfAFuseMount() throws Exception {
        SdcardUtils.initSdcardEnvironment(true);
        Field cards = SdcardUtils.class.getDeclaredField("_sdcard_device_list");
        cards.setAccessible(true);
        ((List<SdcardUtils.Device>) cards.get(null)).add(new SdcardUtils.Device("/dev/fuse", "/storage/emulated", "fuse"));
        assertEquals("/dev/fuse", SdcardUtils.getPartitionName("/storage/emulated"));
        SdcardUtils.initSdcardEnvironment(true);
    }

    @Test
    public void directoriesNeedRoom() {
        new File(storage).mkdirs();
        long free = 500 * 4096L;
        assertEquals(free, SdcardUtils.getSdcardAvailSize(storage));
        assertEquals(Collections.emptyList(), SdcardUtils.getBackupDirAll());
        assertEquals(storage + "/altevia/backup", SdcardUtils.getBackupDir(free - 1));
        assertEquals("", SdcardUtils.getBackupDir(free));
        assertEquals(storage, SdcardUtils.getDir(1024));

        StringBuffer path = new StringBuffer();
        assertEquals(ErrorCode.NoError, SdcardUtils.getDownloadDir(free, path));
        assertEquals(storage + "/altevia/download", path.toString());
        StringBuffer none = new StringBuffer();
        assertEquals(ErrorCode.NoSdcrad, SdcardUtils.getDownloadDir(free + 1, none));
        assertEquals("", none.toString());

        assertTrue(SdcardUtils.isSpaceEnough(storage + "/rom.zip", free));
        assertFalse(SdcardUtils.isSpaceEnough(storage + "/rom.zip", free + 1));
    }

    @Test
    public void parsingRules() {
        assertEquals(536870912L, SdcardUtils.parseDfSize("512M"));
        assertEquals(1073741824L, SdcardUtils.parseDfSize("1.5G"));
        assertEquals(2048L, SdcardUtils.parseDfSize("2k"));
        assertEquals(100L, SdcardUtils.parseDfSize("100"));
        assertEquals(0L, SdcardUtils.parseDfSize(""));

        SdcardUtils.stExternalSdcardBlock block = SdcardUtils.PraseExternalSdcardBlock(
                "MAJOR=179\nMINOR=33\nDEVNAME=mmcblk1p1\nDEVTYPE=partition\nNPARTS=2\nOTHER=x");
        assertEquals(Arrays.asList("179", "33", "mmcblk1p1", "partition", "2"), Arrays.asList(
                block.strMajor, block.strMinor, block.strDevName, block.strDevType, block.strNParts));
        assertEquals("", SdcardUtils.PraseExternalSdcardBlock("").strMajor);

        File dir = new File("/sys/block/mmcblk1");
        assertTrue(new SdcardUtils.MMCFileFilter(SdcardUtils.MMCFileFilter.T_MMC).accept(dir, "mmc0"));
        assertTrue(new SdcardUtils.MMCFileFilter(SdcardUtils.MMCFileFilter.T_MMC_MMC).accept(dir, "mmc0:0001"));
        assertTrue(new SdcardUtils.MMCFileFilter(SdcardUtils.MMCFileFilter.T_MMC_MMC_BLK_P).accept(dir, "mmcblk1p12"));
        assertFalse(new SdcardUtils.MMCFileFilter(SdcardUtils.MMCFileFilter.T_MMC_MMC_BLK_P).accept(dir, "mmcblk1"));
    }
}
