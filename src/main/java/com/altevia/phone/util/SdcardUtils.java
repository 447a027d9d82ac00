/*
 * Locates storage mount points on an Android device and picks directories with enough free space.
 * initSdcardEnvironment parses /proc/mounts and /proc/partitions into static lists and a
 * major:minor map, which the older lookups read; getSdcardPath(boolean) and getSdcard(..., false)
 * throw IllegalStateException until it has run. isExternalSdcard marks a vold block device as a
 * removable card by matching its major:minor against SD partitions under /sys/class/mmc_host, and
 * the newer lookups delegate to NewSdcardUtils. getDir, getBackupDir, getDownloadDir and
 * isSpaceEnough combine these lookups with StatFs free-space figures, trying external storage
 * before internal.
 */
package com.altevia.phone.util;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.altevia.phone.util.ErrDef.ErrorCode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SdcardUtils {
    private static final String TAG = "SdcardUtils";
    public static final int SD_DEFAULT = 0; // 默认sdk, 外置!如果没有就内置!如果都没有返回空
    public static final int SD_INTERNAL = 1;
    public static final int SD_EXTERNAL = 2;
    /**
     * SD_SPECIAL means the caller's own path is used as is; parseSdcardType returns it for any
     * non-empty string other than "internal" or "external".
     */
    public static final int SD_SPECIAL = 3;
    /**
     * These three collections are built by initSdcardEnvironment and replaced as a whole on each
     * forced re-init; a null value is what the older lookups test to detect that init has not run.
     */
    private static Map<PartitionKey, Partition> _partition_map;
    private static List<Device> _device_list;
    private static List<Device> _sdcard_device_list;
    /**
     * Set only after all three collections are built, so an exception partway through leaves it
     * false and the next non-forced call parses again.
     */
    private static boolean sInited = false;

    public static void initSdcardEnvironment() {
        initSdcardEnvironment(false);
    }

    /**
     * With forceInit false, repeated calls are cheap no-ops once a run has completed; pass true to
     * re-read the mount table after storage is mounted or removed.
     */
    public static void initSdcardEnvironment(boolean forceInit) {
        if (!forceInit && sInited) {
            return;
        }
        String mountStr = FileMan.readFileToString(new File("/proc/mounts"));
        MLog.d("getExternalSdcardPath", "mountStr=" + mountStr);
        String[] mountStrs = mountStr.split("\\n");
        _device_list = new ArrayList<Device>();
        for (String deviceMountStr : mountStrs) {
            // Each /proc/mounts line is expected to hold at least three whitespace-separated
            // fields: device, mount point and filesystem type.
            String[] segments = deviceMountStr.split("\\s");
            _device_list.add(new Device(segments[0], segments[1] /* mount point */,
                    segments[2]));
        }
        MLog.v(TAG, _device_list.toString());
        String partitionStr = FileMan.readFileToString(new File("/proc/partitions"));
        _partition_map = new HashMap<PartitionKey, Partition>();
        String[] partitionStrs = partitionStr.split("\\n");
        // Accepts data rows such as "  179  0  7634944 mmcblk0" (three numbers, then a name) and
        // rejects the column header and blank lines, so parseInt below only sees digits.
        String partionRecordFormat = "\\s*(\\d+\\s*){3}\\w+$";
        for (String partitionRecordStr : partitionStrs) {
            if (Pattern.matches(partionRecordFormat, partitionRecordStr)) {
                String[] segments = partitionRecordStr.trim().split("\\s+");
                int major = Integer.parseInt(segments[0]);
                int minor = Integer.parseInt(segments[1]);
                // Keyed by (major, minor) so getPartitionName can turn a "/dev/block/vold/179:1"
                // device name into a partition name such as "mmcblk0p1".
                _partition_map.put(new PartitionKey(major, minor), new Partition(major, minor,
                        segments[3]));
            }
        }

        MLog.v(TAG, _partition_map.toString());

        _sdcard_device_list = new ArrayList<Device>();
        // Only vold-managed block devices named "major:minor" and FUSE mounts are treated as card
        // storage; everything else in the mount table is ignored by the card lookups.
        String sdcardDeviceNameFormat = "/dev/block/vold/\\d+:\\d+$|/dev/fuse$";
        for (Device device : _device_list) {
            if (Pattern.matches(sdcardDeviceNameFormat, device._device_name)) {
                // The secure ASEC container mount uses a vold device too, but it is not a user
                // storage root, so it is excluded.
                if (device._mount_point.equals("/mnt/secure/asec")) {
                    continue;
                }
                _sdcard_device_list.add(device);
            }
        }
        MLog.d(TAG, _sdcard_device_list.toString());
        sInited = true;
    }

    public static String getInternalSdcardPath() {
        return getSdcardPath(true);
    }

    /**
     * Returns total bytes as block size times block count; stays -1 when StatFs rejects the path,
     * and that -1 skips the df fallback, which runs only when StatFs reports zero.
     */
    private static long getCapacity(String sdpath) {
        long capacity = -1;
        try {
            StatFs statfs = new StatFs(sdpath);
            long count = statfs.getBlockSize();
            capacity = count * statfs.getBlockCount();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (capacity == 0) {
            try {
                // df output is cached in df_result_lines across calls and is filled only once.
                // Reading stops at the end of df's output.
                if (df_result_lines.size() == 0) {
                    Runtime runtime = Runtime.getRuntime();     //    创建Runtime 对象
                    Process proc = runtime.exec("/system/bin/df");   //   运行
                    new DataOutputStream(proc.getOutputStream()) ;// 取得写入运行程序的输出流对象.

                    DataInputStream is = new DataInputStream(proc.getInputStream());   //    取得从运行程序而来的输入流

                    int i = 0;
                    String line;
                    while ((line = is.readLine()) != null) {
                        df_result_lines.add(line);
                        Log.d(TAG, "getCapacity[" + i + "]" + line);
                        i++;
                    }
                    proc.destroy();
                }
                // Reset so that a path absent from the df listing yields -1 rather than the zero
                // reported by StatFs.
                capacity = -1;
                for (int i = 0; i < df_result_lines.size(); i++) {
                    String line = df_result_lines.get(i);
                    line.replaceAll(" +", " ");
                    String datas[] = TextUtils.split(line, " +");
                    // Only rows that split into exactly five fields and whose first field equals
                    // the path are used; for "/mnt/sdcard 2G 1G 1G 4096" the second field "2G"
                    // gives 2147483648 bytes.
                    if (datas != null && datas.length == 5 && TextUtils.equals(sdpath, datas[0])) {
                        capacity = parseDfSize(datas[1]);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        Log.d(TAG, "getCapacity" + sdpath + "=" + capacity);
        return capacity;
    }

    /**
     * Reads the leading digits and scales by the final letter k, m or g in powers of 1024; "512M"
     * gives 512 × 1048576 = 536870912, "1.5G" stops at the dot and gives 1073741824, and an empty
     * string or one with no leading digit gives 0.
     */
    static long parseDfSize(String strSize) {
        if (!TextUtils.isEmpty(strSize)) {
            strSize = strSize.toLowerCase();
            String strTmp = "";
            for (int i = 0; i < strSize.length(); i++) {
                if (Character.isDigit(strSize.charAt(i))) {
                    strTmp += strSize.charAt(i);
                } else {
                    break;
                }
            }
            long size = 0;
            if (strTmp.length() > 0) {
                size = Integer.parseInt(strTmp);
                if (strSize.endsWith("g")) {
                    size *= 1024 * 1024 * 1024;
                } else if (strSize.endsWith("m")) {
                    size *= 1024 * 1024;
                } else if (strSize.endsWith("k")) {
                    size *= 1024;
                }
            }
            return size;
        }
        return 0;
    }

    /**
     * Shared df output used by every getCapacity call that needs it; it is filled at most once per
     * process and never cleared.
     */
    private static List<String> df_result_lines = new ArrayList<String>();

    /**
     * Searches every mount, not only card mounts, for an exact mount-point match and returns null
     * when init has not run or nothing matches; capacity is computed lazily for each device
     * visited up to the match.
     */
    public static Device getSdcard(String sdpath) {
        if (_device_list != null) {
            for (int i = 0; i < _device_list.size(); i++) {
                Device device = _device_list.get(i);
                if (device.capacity == 0) {
                    device.capacity = getCapacity(device._mount_point);
                }
                if (TextUtils.equals(device._mount_point, sdpath)) {
                    return device;
                }
            }

        }
        return null;
    }

    /**
     * Represents one /proc/mounts row; capacity 0 means not yet computed, and a failed computation
     * stores -1, which is then kept rather than retried.
     */
    public static class Device {
        public String _device_name = "";
        public String _mount_point = "";
        public String _file_system = "";
        public long capacity = 0;

        public Device(String deviceName, String mountPoint, String fileSystem) {
            _device_name = deviceName;
            _mount_point = mountPoint;
            _file_system = fileSystem;
        }

        @Override
        public String toString() {
            return "Device [_device_name=" + _device_name + ", _mount_point=" + _mount_point
                    + ", _file_system=" + _file_system + "]\n";
        }

    }

    /**
     * Represents one /proc/partitions row; the block count column is not kept.
     */
    static class Partition {
        public int _major;
        public int _minor;
        public String _name;

        public Partition(int major, int minor, String name) {
            _major = major;
            _minor = minor;
            _name = name;

        }

        @Override
        public String toString() {
            return "Partitions [_major=" + _major + ", _minor=" + _minor + ", _name=" + _name
                    + "]\n";
        }
    }

    /**
     * Map key whose equals and hashCode use only major and minor, so a freshly built key finds the
     * entry stored by initSdcardEnvironment.
     */
    static class PartitionKey {
        public int _major;
        public int _minor;

        public PartitionKey(int major, int minor) {
            _major = major;
            _minor = minor;
        }

        @Override
        public String toString() {
            return "PartitionKey [_major=" + _major + ", _minor=" + _minor + "]";
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + _major;
            result = prime * result + _minor;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            PartitionKey other = (PartitionKey) obj;
            if (_major != other._major)
                return false;
            if (_minor != other._minor)
                return false;
            return true;
        }

    }

    /**
     * Always takes the NewSdcardUtils route, so it does not need initSdcardEnvironment.
     */
    public static Device getSdcard(boolean isInternal) {
        return getSdcard(isInternal, true);
    }

    /**
     * With isnew true the result carries only a mount point, with empty device name and filesystem
     * and capacity 0, or is null when NewSdcardUtils gives no path. With isnew false the first
     * card mount of the requested kind in mount-table order is returned and its capacity filled
     * in.
     */
    public static Device getSdcard(boolean isInternal, boolean isnew) {
        Device ret = null;
        if (isnew) {
            // 新方案.调用底层api获取路径
            NewSdcardUtils.init(false);
            String sdpath = isInternal ? NewSdcardUtils.getInternalSdcardPath(false)
                    : NewSdcardUtils.getExternalSdcardPath(false);
            MLog.d(TAG,
                    "getSdcardNew ->" + (isInternal ? "internal=" : "external=") + sdpath);
            if (sdpath != null) {
                ret = new Device("", sdpath, "");
            }
            return ret;
        }
        // 以前的方案
        if (_device_list == null || _partition_map == null || _sdcard_device_list == null) {
            throw new IllegalStateException("Must  call initSdcardEnvironment first");
        }
        for (Device device : _sdcard_device_list) {
            if (device.capacity == 0) {
                device.capacity = getCapacity(device._mount_point);
            }
            boolean issd = false;
            // A FUSE mount is always classed as internal storage.
            if (device._device_name.equals("/dev/fuse")) {
                issd = false;
            } else {
                String deviceName = device._device_name;
                Pattern pattern = Pattern.compile("/dev/block/vold/(\\d+):(\\d+)$");
                Matcher m = pattern.matcher(deviceName);
                if (m.matches()) {
                    int major = Integer.parseInt(m.group(1));
                    int minor = Integer.parseInt(m.group(2));
                    issd = isExternalSdcard(major, minor);
                }
            }

            // Returns the first device whose classification matches the request; ret stays null
            // when none does.
            if (!isInternal && issd) {
                return device;
            } else if (isInternal && !issd) {
                return device;
            }
        }
        return ret;
    }

    /**
     * Both no-argument variants resolve the external card through the mount-table lookup and need
     * initSdcardEnvironment first.
     */
    public static String getSecondarySdcardPath() {
        return getSdcardPath(false);
    }

    public static String getSdcardPath() {
        return getSdcardPath(false);
    }

    /**
     * SD_DEFAULT falls back from external to internal, and an unrecognised type gives null; for
     * SD_SPECIAL strDest is returned without any check.
     */
    public static String getSdcardPath(int type, String strDest) {
        String strSDPath = null;

        switch (type) {
            case SD_INTERNAL:
                strSDPath = getInternalSdcardPath();
                break;
            case SD_EXTERNAL:
                strSDPath = getSecondarySdcardPath();
                break;
            case SD_SPECIAL:
                strSDPath = strDest;
                break;
            case SD_DEFAULT:
                strSDPath = getSecondarySdcardPath();
                if (strSDPath == null) {
                    strSDPath = getInternalSdcardPath();
                }
                break;
        }

        return strSDPath;
    }

    /**
     * Maps a mount point to its /proc/partitions name for vold devices or to the literal
     * "/dev/fuse" for FUSE mounts, giving null when no card mount has that path; it reads the card
     * list directly, so init must have run.
     */
    public static String getPartitionName(String sdcardPath) {
        for (Device device : _sdcard_device_list) {
            if (device._mount_point.equals(sdcardPath) && !device._device_name.equals("/dev/fuse")) {
                String deviceName = device._device_name;
                Pattern pattern = Pattern.compile("/dev/block/vold/(\\d+):(\\d+)$");
                Matcher m = pattern.matcher(deviceName);
                if (m.matches()) {
                    int major = Integer.parseInt(m.group(1));
                    int minor = Integer.parseInt(m.group(2));
                    Partition partition = _partition_map.get(new PartitionKey(major, minor));
                    return partition._name;
                } else {
                    continue;
                }
            } else if (device._device_name.equals("/dev/fuse")
                    && device._mount_point.equals(sdcardPath)) {
                return "/dev/fuse";
            }
        }
        return null;
    }

    /**
     * Inverse of getPartitionName over the two card roots: internal is checked first, and null is
     * returned when the name matches neither.
     */
    public static String getPartitionMountPath(String currentParitionName) {
        String internalSdcardPath = getInternalSdcardPath();
        String externalSdpath = getSecondarySdcardPath();
        String internalParition = getPartitionName(internalSdcardPath);
        String externalParition = getPartitionName(externalSdpath);
        String targetPath = null;
        if (!TextUtils.isEmpty(internalParition) && internalParition.equals(currentParitionName)) {
            targetPath = internalSdcardPath;
        } else if (!TextUtils.isEmpty(externalParition)
                && externalParition.equals(currentParitionName)) {
            targetPath = externalSdpath;
        }
        return targetPath;
    }

    /**
     * Unlike getSdcard, later devices overwrite earlier ones in the same slot, so the last
     * matching mount wins; slot 0 holds FUSE and non-SD vold mounts, slot 1 removable SD mounts.
     */
    public static final String getSdcardPath(boolean isInternal) {
        if (_device_list == null || _partition_map == null || _sdcard_device_list == null) {
            throw new IllegalStateException("Must  call initSdcardEnvironment first");
        }

        String sdcards[] = new String[2];
        for (Device device : _sdcard_device_list) {
            if (device._device_name.equals("/dev/fuse")) {
                sdcards[0] = device._mount_point;
            } else {
                String deviceName = device._device_name;
                Pattern pattern = Pattern.compile("/dev/block/vold/(\\d+):(\\d+)$");
                Matcher m = pattern.matcher(deviceName);
                if (m.matches()) {
                    int major = Integer.parseInt(m.group(1));
                    int minor = Integer.parseInt(m.group(2));
                    if (isExternalSdcard(major, minor)) {
                        sdcards[1] = device._mount_point;
                    } else {
                        sdcards[0] = device._mount_point;
                    }
                }
            }
        }
        if (isInternal) {
            return sdcards[0];
        } else {
            return sdcards[1];
        }
    }

    /**
     * Looks through at most ten hosts, mmc0 to mmc9, and stops counting at the first missing
     * index, so with mmc0 and mmc2 present only mmc0 is scanned.
     */
    public static boolean isExternalSdcard(int major, int minor) {
        int nMMCCount = 0;
        int i;
        for (i = 0; i < 10; i++) {
            String mmcFileName = "/sys/class/mmc_host/mmc" + i;
            File mmcFile = new File(mmcFileName);
            if (mmcFile.exists()) {
                nMMCCount++;
            } else {
                break;
            }
        }

        for (i = 0; i < nMMCCount; i++) {
            String mmcFileName = "/sys/class/mmc_host/mmc" + i;
            File mmcFile = new File(mmcFileName);
            // Card entries under a host are named like "mmc1:0001", which the T_MMC_MMC pattern
            // matches.
            File[] mmcmmcFiles = mmcFile.listFiles(new MMCFileFilter(MMCFileFilter.T_MMC_MMC));
            if (mmcmmcFiles != null && mmcmmcFiles.length > 0) {
                for (File mmcmmcFile : mmcmmcFiles) {

                    String mmcUeventFileName = mmcmmcFile + "/uevent";
                    File mmcUeventFile = new File(mmcUeventFileName);
                    String strExternalSdcardInfo = FileMan
                            .readFileToString(mmcUeventFile);
                    // 找到外部sdcard的结构
                    int nRet = TextUtils.indexOf(strExternalSdcardInfo, "MMC_TYPE=SD\n");
                    if (nRet < 0) {
                        break;
                    }
                    File mmcmmcBlockFile = new File(mmcmmcFile + File.separator + "block");

                    File[] mmcmmcBlockFiles = mmcmmcBlockFile
                            .listFiles(new MMCFileFilter(
                                    MMCFileFilter.T_MMC_MMC_BLK));
                    if (mmcmmcBlockFiles != null && mmcmmcBlockFiles.length > 0) {
                        for (File mmcmmcBlockFileItem : mmcmmcBlockFiles) {

                            // Within a block directory such as "mmcblk1", only partition entries
                            // like "mmcblk1p1" are read.
                            File[] mmcmmcBlockpFiles = mmcmmcBlockFileItem
                                    .listFiles(new MMCFileFilter(
                                            MMCFileFilter.T_MMC_MMC_BLK_P));
                            for (File mmcmmcBlockpFileItem : mmcmmcBlockpFiles) {

                                String strExternalSdcardBlockInfo = FileMan.readFileToString(new File(mmcmmcBlockpFileItem + "/uevent"));

                                stExternalSdcardBlock bl = PraseExternalSdcardBlock(strExternalSdcardBlockInfo);
                                // The uevent values are compared as text with the decimal form of
                                // the ints, so "179" equals major 179.
                                if (TextUtils.equals(bl.strMajor, "" + major)
                                        && TextUtils.equals(bl.strMinor, "" + minor)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Chooses the name pattern from type on every accept call; T_MMC_MMC_BLK accepts every name,
     * and an unknown type accepts none.
     */
    static class MMCFileFilter implements FilenameFilter {
        public static final int T_MMC = 1;
        public static final int T_MMC_MMC = 2;
        public static final int T_MMC_MMC_BLK = 3;
        public static final int T_MMC_MMC_BLK_P = 4;

        int type = 0;

        public MMCFileFilter(int filtertype) {
            this.type = filtertype;
        }

        @Override
        public boolean accept(File dir, String filename) {
            Pattern pattern = null;
            if (type == T_MMC) {
                pattern = Pattern.compile("mmc\\d+");
            } else if (type == T_MMC_MMC) {
                pattern = Pattern.compile("mmc\\d+:\\w+");
            } else if (type == T_MMC_MMC_BLK) {
                return true;
            } else if (type == T_MMC_MMC_BLK_P) {
                // Takes the last component of dir as the block name, e.g. dir ".../block/mmcblk1"
                // with parent ".../block" gives "mmcblk1", and then accepts "mmcblk1p" followed by
                // digits.
                String parentpath = dir.getParent();
                String blockname = dir.getAbsolutePath().substring(parentpath.length() + 1);
                pattern = Pattern.compile(blockname + "p\\d+");
            }
            if (pattern != null) {
                Matcher m = pattern.matcher(filename);
                if (m.matches()) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Holds fields parsed from a partition uevent; the empty defaults make a missing MAJOR or
     * MINOR compare unequal instead of null.
     */
    static class stExternalSdcardBlock {
        public String strMajor = "";
        public String strMinor = "";
        public String strDevName = "";
        public String strDevType = "";
        public String strNParts = "";
    }

    /**
     * Parses "KEY=VALUE" lines such as "MAJOR=179" and "MINOR=33"; the greedy pattern splits at
     * the last '=', lines without '=' are skipped, and empty or null input returns an all-empty
     * block.
     */
    static stExternalSdcardBlock PraseExternalSdcardBlock(String strExternalSdcardBlockInfo) {
        stExternalSdcardBlock stBlock = new stExternalSdcardBlock();
        if (!TextUtils.isEmpty(strExternalSdcardBlockInfo)) {
            String vtInfos[] = TextUtils.split(strExternalSdcardBlockInfo, "\n");
            for (int i = 0; i < vtInfos.length; i++) {
                String strTemp = vtInfos[i];
                Pattern pattern = Pattern.compile("(.*)=(.*)");
                Matcher m = pattern.matcher(strTemp);
                if (m != null && m.matches()) {
                    String name = m.group(1);
                    String value = m.group(2).trim();

                    // MAJOR is accepted anywhere in the key, while the other keys must start it.
                    if (TextUtils.indexOf(name, "MAJOR") >= 0) {
                        stBlock.strMajor = value;
                    } else if (TextUtils.indexOf(name, "MINOR") == 0) {
                        stBlock.strMinor = value;
                    } else if (TextUtils.indexOf(name, "DEVNAME") == 0) {
                        stBlock.strDevName = value;
                    } else if (TextUtils.indexOf(name, "DEVTYPE") == 0) {
                        stBlock.strDevType = value;
                    } else if (TextUtils.indexOf(name, "NPARTS") == 0
                            || TextUtils.indexOf(name, "NPARTN") == 0) {
                        stBlock.strNParts = value;
                    }

                }
            }
        }

        return stBlock;
    }

    /**
     * Free bytes for the unprivileged caller, as block size times available blocks, e.g. 4096 ×
     * 1000 = 4096000; 0 when StatFs rejects the path.
     */
    public static long getSdcardAvailSize(String sdcardPath) {
        long availSize = 0;
        try {
            StatFs statfs = new StatFs(sdcardPath);
            long blockSize = statfs.getBlockSize();
            long availCount = statfs.getAvailableBlocks();
            MLog.i(TAG, "sdcardPath:" + sdcardPath + ";blockSize:" + blockSize + ";availCount:"
                    + availCount);
            availSize = blockSize * availCount;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return availSize;
    }

    /**
     * Null and "" both give SD_DEFAULT; the check order means only the two exact words map to
     * INTERNAL and EXTERNAL.
     */
    public static int parseSdcardType(String sdcardTypeStr) {
        if ("internal".equals(sdcardTypeStr))
            return SdcardUtils.SD_INTERNAL;
        else if ("external".equals(sdcardTypeStr))
            return SdcardUtils.SD_EXTERNAL;
        else if (TextUtils.isEmpty(sdcardTypeStr))
            return SdcardUtils.SD_DEFAULT;
        return SdcardUtils.SD_SPECIAL;
    }

    // 返回指定备份目录的所有路径, 注意, 这时候需要prefix="/altevia/backup",
    // 后续路径得保存好sd卡前缀,每次都需要调用这个接口拿到指定
    public static List<String> getBackupDirAll() {
        // External first and then internal, both via NewSdcardUtils; the list may hold zero, one
        // or two entries.
        List<String> list = new ArrayList<String>();
        // 外部sd
        String backupPrefix = "/altevia/backup";
        Device extSd = SdcardUtils.getSdcard(false, true);
        if (extSd != null && extSd._mount_point != null) {
            list.add(extSd._mount_point + backupPrefix);
        }
        // 内部sd
        extSd = SdcardUtils.getSdcard(true, true);
        if (extSd != null && extSd._mount_point != null) {
            // 尝试读.
            File file = new File(extSd._mount_point);
            // An unreadable internal root is replaced by the primary external storage directory
            // when that is mounted, otherwise it is left out.
            if (file.canRead()) {
                list.add(extSd._mount_point + backupPrefix);
            } else if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // 新加本机存储路径
                File sdCardDir = Environment.getExternalStorageDirectory(); // 获取SDCard根目录
                list.add(sdCardDir.getAbsolutePath() + backupPrefix);
            }
        }
        MLog.d(TAG, "getBackupDirAll size=" + list.size());
        for (int i = 0; i < list.size(); i++) {
            MLog.d(TAG, "getBackupDirAll[" + i + "]=" + list.get(i));
        }
        return list;
    }

    // 跟上面对比下,这个方法外置不行才备份到内置，有需要的话还得在加上一个.
    public static String getBackupDir(long avaible) {
        String root = getDir(avaible);
        if (!TextUtils.isEmpty(root)) {
            return root + "/altevia/backup";
        } else {
            return "";
        }
    }

    /**
     * Appends the chosen directory plus "/altevia/download" to pathbuffer without clearing it, and
     * returns the error code.
     */
    public static ErrorCode getDownloadDir(long avaible, StringBuffer pathbuffer) {
        String downloadPrefix = "/altevia/download";
        String downloadDir = null;
        // The code starts as NoError and is overwritten as each selection step fails or succeeds.
        ErrorCode err = ErrorCode.NoError;
        //获取内外置sd及sdcard
        String internalSdcard = null;   //内置sd卡
        String externalSdcard = null;   //外置sd卡

        String SDCard = null;   //获取sdcard

        Device internal = SdcardUtils.getSdcard(true, true);
        Device external = SdcardUtils.getSdcard(false, true);

        if (internal != null)
            internalSdcard = internal._mount_point;

        if (external != null)
            externalSdcard = external._mount_point;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            SDCard=Environment.getExternalStorageDirectory().getAbsolutePath();

        // When neither card lookup finds a path but primary storage is mounted, that storage is
        // used in the external role.
        if (internalSdcard == null && externalSdcard == null && SDCard != null) {
            internalSdcard = null;
            externalSdcard = SDCard;
        }

        //优先使用外置，其次是内置
        if (externalSdcard != null
                && SdcardUtils.getSdcardAvailSize(externalSdcard) >= avaible) {
            downloadDir = externalSdcard;
        } else if (internalSdcard != null &&
                SdcardUtils.getSdcardAvailSize(internalSdcard) >= avaible) {
            downloadDir = internalSdcard;
        } else {
            err = ErrorCode.NoSpace;
        }

        // Reached only when neither root qualified; the code is NoSdcrad when both lookups
        // returned null, otherwise NoSpace.
        if (downloadDir == null) {
            if (external == null && internal != null &&
                    SdcardUtils.getSdcardAvailSize(internal._mount_point) >= avaible) {
                downloadDir = internalSdcard;
                err = ErrorCode.NoError;
            } else if (internal == null && external == null) {
                err = ErrorCode.NoSdcrad;
            } else {
                err = ErrorCode.NoSpace;
            }
        }

        MLog.d(TAG, "getDownloadDir->Environment.getExternalStorageDirectory().getAbsolutePath:" + downloadDir);
        // A chosen root that no longer exists on disk falls through to "/sdcard", which must have
        // strictly more than avaible free bytes.
        if (downloadDir != null && new File(downloadDir).exists()) {
            pathbuffer.append(downloadDir + downloadPrefix);
        } else {
            File file = new File("/sdcard");
            // This fallback can append a path while the code is still NoSpace or NoSdcrad, so
            // callers have to check both the code and the buffer.
            if (file.exists() && SdcardUtils.getSdcardAvailSize(file.getAbsolutePath()) > avaible) {
                downloadDir = file.getAbsolutePath();
                pathbuffer.append(downloadDir + downloadPrefix);
            } else {
                // A NoError choice that yields no usable path is turned into NoSdcrad, so callers
                // never see NoError with nothing appended.
                if (err == ErrorCode.NoError) {
                    err = ErrorCode.NoSdcrad;
                }
            }
        }

        return err;
    }

    /**
     * Each candidate needs strictly more than avaible free bytes, and the card roots must also be
     * writable; the order is external card, internal card, then primary external storage.
     */
    public static String getDir(long avaible) {
        String root = "";
        long size = 0;
        // 外部sd
        Device extSd = SdcardUtils.getSdcard(false, true);
        if (extSd != null) {
            size = SdcardUtils.getSdcardAvailSize(extSd._mount_point);
            if (size > avaible && new File(extSd._mount_point).canWrite()) {
                root = extSd._mount_point;
            } else {
                extSd = null;
            }
        }

        // The internal card is tried only when the external one did not qualify, and primary
        // storage only when the internal one did not qualify either.
        if (extSd == null) {
            // 内部sd
            extSd = SdcardUtils.getSdcard(true, true);
            if (extSd != null) {
                size = SdcardUtils.getSdcardAvailSize(extSd._mount_point);
                if (size > avaible && new File(extSd._mount_point).canWrite()) {
                    root = extSd._mount_point;
                } else {
                    extSd = null;
                }
            }

            if (extSd == null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // 新加本机存储路径
                File sdCardDir = Environment.getExternalStorageDirectory(); // 获取SDCard根目录
                root = sdCardDir.getAbsolutePath();
                size = SdcardUtils.getSdcardAvailSize(root);
                // Primary storage without enough space yields "", the value getBackupDir treats as
                // no directory found.
                if (size <= avaible) {
                    root = "";
                }
            }
        }

        MLog.d(TAG, "getBackupDir " + root + ",avaible:" + size);
        return root;
    }

    // 判断路径是否有这么多空间
    public static boolean isSpaceEnough(String path, long avaible) {
        // The three candidate roots are primary external storage, then the external and internal
        // cards from the NewSdcardUtils lookup.
        String sdcards[] = new String[3];
        // 本机存储
        sdcards[0] = Environment.getExternalStorageDirectory().getAbsolutePath();
        // 外部sd
        Device extSd = SdcardUtils.getSdcard(false);
        sdcards[1] = extSd == null ? "" : extSd._mount_point;
        // 内部sd
        extSd = SdcardUtils.getSdcard(true);
        sdcards[2] = extSd == null ? "" : extSd._mount_point;

        // 降序排序下
        for (int i = 0; i < sdcards.length - 1; ++i) {
            for (int j = i + 1; j < sdcards.length; ++j) {
                int len1 = TextUtils.isEmpty(sdcards[i]) ? 0 : sdcards[i].length();
                int len2 = TextUtils.isEmpty(sdcards[j]) ? 0 : sdcards[j].length();
                if (len2 > len1) {
                    String tmp = sdcards[i];
                    sdcards[i] = sdcards[j];
                    sdcards[j] = tmp;
                }
            }
        }
        for (int i = 0; i < sdcards.length; ++i) {
            // Only a root that starts the path counts; the first such root in the sorted order
            // decides the result and its free space must be at least avaible.
            if (TextUtils.indexOf(path, sdcards[i]) == 0) {
                long size = SdcardUtils.getSdcardAvailSize(sdcards[i]);
                MLog.d(TAG, "isSpaceEnough " + path + ":" + size
                        + ">=" + avaible + "=" + (size >= avaible));
                return size >= avaible;
            }
        }

        return false;
    }

}
