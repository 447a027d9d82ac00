package com.altevia.phone.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PropertysReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void clearCache() throws Exception {
        UtilBase.setContext(RuntimeEnvironment.getApplication());
        Field cache = propertysreader.class.getDeclaredField("mDeviceInfos");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    /** What the getprop and dumpsys stand-ins answer. */
    private static void device(String... lines) throws Exception {
        Files.write(new File(System.getenv("DEVICE_PROPS")).toPath(), String.join("\n", lines).getBytes());
    }

    @Test
    public void readsTheDeviceThroughItsVendorReaderAndCachesIt() throws Exception {
        device("ro.product.manufacturer=samsung", "ro.product.model=GT-I9300", "ro.product.device=m0",
                "ro.product.brand=samsung", "ro.build.version.release=4.3", "ro.build.version.sdk=18",
                "ro.build.display.id=JSS15J", "ril.sw_ver=I9300XXUGMK6", "ro.build.PDA=I9300XXUGNA7",
                "ro.serialno=SN123", "gsm.version.baseband=MAUI.11AMD.W12",
                "dumpsys.imei=356938035643809", "dumpsys.battery.level=87");
        Map<String, Object> info = new HashMap<String, Object>();

        assertEquals(ErrDef.ErrorCode.NoError, propertysreader.readDeviceInfo(info));
        assertEquals("GT-I9300", info.get("device_id"));
        assertEquals("04E8", info.get("vid"));
        assertEquals("I9300XXUGMK6", info.get("base_version"));
        assertEquals("I9300XXUGNA7", info.get("internal_version"));
        assertEquals("356938035643809", info.get("imei"));
        assertEquals("87", info.get("battery_level"));
        assertEquals("MAUI.11AMD.W12", info.get("baseband"));
        assertEquals("SN123", info.get("sn"));
        assertEquals("18", info.get("sdk_version"));
        assertTrue(info.get("kernel_ver").toString().startsWith("Linux version"));

        device("ro.product.manufacturer=htc", "ro.product.device=other");
        assertEquals("GT-I9300", propertysreader.valueOf("device_id"));
        Map<String, Object> again = new HashMap<String, Object>();
        propertysreader.readDeviceInfo(again);
        assertEquals("4.3", again.get("android_version"));
    }

    @Test
    public void htcReaderAndTheMtkVid() throws Exception {
        device("ro.product.manufacturer=htc", "ro.product.device=m7", "ro.aa.romver=1.29.401.12",
                "ro.aa.maincid=HTC__001", "ro.bootloader=1.44.0000");
        Map<String, Object> htc = new HashMap<String, Object>();
        propertysreader.readDeviceInfo(htc);
        assertEquals("m7", htc.get("device_id"));
        assertEquals("0BB4", htc.get("vid"));
        assertEquals("HTC__001", htc.get("htc_cid"));
        assertEquals("1.44.0000", htc.get("bl_ver"));
        assertEquals("1.29.401.12", htc.get("internal_version"));

        clearCache();
        device("ro.product.manufacturer=alps", "ro.product.device=mt6582", "gsm.version.baseband=MAUI.11AMD");
        assertEquals("mtk", propertysreader.valueOf("vid"));
        assertEquals("mt6582", propertysreader.valueOf("device_id"));
        assertEquals("", propertysreader.valueOf("brand"));
    }

    @Test
    public void noDeviceIdFallsBackToBuild() throws Exception {
        device("ro.product.manufacturer=acme", "dumpsys.imei=4711");
        Map<String, Object> info = new HashMap<String, Object>();
        assertEquals(ErrDef.ErrorCode.READ_DEV_INFO_UNKNOW_ERROR, propertysreader.readDeviceInfo(info));
        assertEquals(Build.DEVICE, info.get("device_id"));
        assertEquals(Build.MODEL, info.get("model_name"));
        assertEquals("acme", info.get("manufacturer"));
        assertEquals("4711", info.get("imei"));
        assertEquals("1", propertysreader.valueOf("base_version"));
    }

    @Test
    public void buildPropFile() throws Exception {
        File prop = folder.newFile("build.prop");
        Files.write(prop.toPath(), ("# ro.product.device=commented\n"
                + "ro.product.device=hammerhead\n"
                + "ro.product.device = second\n"
                + "ro.product.manufacturer=LGE\n"
                + "ro.build.display.id=KOT49H=x\n"
                + "ro.build.version.release=4.4.2\n").getBytes());
        Map<String, Object> info = new HashMap<String, Object>();

        assertTrue(propertysreader.readPropertysByFile(info, prop.getPath()));
        assertEquals("hammerhead", info.get("device_id"));
        assertEquals("", info.get("display_version"));
        assertEquals("4.4.2", info.get("android_version"));
        assertFalse(info.containsKey("vid"));
        assertFalse(propertysreader.readPropertysByFile(info, prop.getPath() + ".none"));
    }

    @Test
    public void sizesAndVendorIds() {
        assertEquals(1610612736f, propertysreader.formatSize("1.5G"), 0f);
        assertEquals(2097152f, propertysreader.formatSize("2m"), 0f);
        assertEquals(524288f, propertysreader.formatSize("512KB"), 0f);
        assertEquals(0f, propertysreader.formatSize("100"), 0f);
        assertArrayEquals(new float[] { 0f, 0f }, propertysreader.getParatitionSize("no-such-partition"), 0f);
        assertEquals("0FCE", propertysreader.getVendorIdByManufacturer("Sony Ericsson"));
        assertEquals("", propertysreader.getVendorIdByManufacturer("acme"));
    }
}
