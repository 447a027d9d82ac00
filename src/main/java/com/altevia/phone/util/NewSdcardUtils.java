package com.altevia.phone.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 新的sdcard工具类，用于区分并获取内置和外置sdcard的路径
 */
public class NewSdcardUtils {

    /**
     * 类名简称
     */
    private static final String TAG = NewSdcardUtils.class.getSimpleName();

    private static final int STATE_MOUNTED = 4;

    private static boolean sInited = false;
    private static boolean sRoot = false;

    /**
     * Order matters: getSdcardPath returns the first entry of the requested kind, so the first
     * internal and first external entry found during init win.
     */
    private static List<SdcardInfo> sSdcardList = new ArrayList<SdcardInfo>();

    private static class SdcardInfo {
        public String mountPoint;
        public boolean isInternal;
    }

    private static class MountInfo {
        public String deviceName;
        public String mountPoint;
        public String fsType;
    }

    /**
     * Public entry points synchronize on the class, so the private init and lookup methods that
     * mutate or read sSdcardList in place rely on being called only from them. With sRoot set,
     * volumes come from vdc (initFromVdc); otherwise they come from /proc/mounts (initFromMounts).
     */
    public static synchronized void init(boolean reinit) {
        if (sRoot == true) {
            initFromVdc(reinit);
        } else {
            initFromMounts(reinit);
        }
    }

    /**
     * 获取内置sdcard的路径
     *
     * @param useFallback 找不到时是否使用系统api获取
     * @return sdcard路径, 找不到时返回null
     */
    public static synchronized String getInternalSdcardPath(boolean useFallback) {
        return getSdcardPath(true, useFallback);
    }

    /**
     * 获取外置sdcard的路径
     *
     * @param useFallback 找不到时是否使用系统api获取
     * @return sdcard路径, 找不到时返回null
     */
    public static synchronized String getExternalSdcardPath(boolean useFallback) {
        return getSdcardPath(false, useFallback);
    }

    private static void initFromVdc(boolean reinit) {
        if ((sInited == false) || (reinit)) {
            long startTime = System.currentTimeMillis();
            MLog.i(TAG, "initFromVdc start");
            sSdcardList.clear();
            String cmd = "/system/bin/vdc volume list";
            int internalCount = 0;
            int externalCount = 0;
            String result = execCmd(cmd, -1);
            MLog.i(TAG, cmd + " => \n" + result);
            if (TextUtils.isEmpty(result) == false) {
                String[] lines = result.split("\\n");
                if ((lines != null) && (lines.length > 0)) {
                    // Matches lines such as "110 0 sdcard /mnt/sdcard 4" as well as lines without
                    // the second number. Group 2 is the label, group 3 the mount point and group 4
                    // the numeric state. Lines that don't match are skipped.
                    String regex = "\\d+\\s+(\\d+\\s+)?(\\S+)\\s+(\\S+)\\s+(\\d+)";
                    Pattern pattern = Pattern.compile(regex);
                    for (String line : lines) {
                        MLog.i(TAG, "line:" + line);
                        Matcher matcher = pattern.matcher(line);
                        if (matcher.matches()) {
                            String label = matcher.group(2);
                            String mountPoint = matcher.group(3);
                            // A non-numeric state parses to 0, which never equals STATE_MOUNTED,
                            // so that volume is dropped.
                            int state = parseState(matcher.group(4));
                            MLog.i(TAG, "label:" + label + ";mountPoint:" + mountPoint
                                    + ";state:" + state);
                            if (state == STATE_MOUNTED) {
                                // 设备信息
                                String device = getDevice(mountPoint);
                                // A FUSE mount reports /dev/fuse as its device, so the backing
                                // directory is looked up from the sdcard daemon's command line and
                                // df is run on that instead.
                                if ("/dev/fuse".equals(device)) {
                                    device = getDevice(getMountPointForFuse(mountPoint));
                                }
                                boolean isInternal = isInternal(device);
                                if (isInternal) {
                                    internalCount++;
                                } else {
                                    externalCount++;
                                }
                                SdcardInfo sdcardInfo = new SdcardInfo();
                                sdcardInfo.mountPoint = mountPoint;
                                sdcardInfo.isInternal = isInternal;
                                sSdcardList.add(sdcardInfo);
                            }
                        }
                    }
                }
                // 是否需要用API得到的sdcard修改结果
                int sdcardCount = sSdcardList.size();
                // The kind is only corrected when there are at least two cards and all of them got
                // the same kind. Exactly the entry equal to the system path, ignoring case,
                // becomes internal. If none equals it, every entry becomes external.
                if (sdcardCount >= 2) {
                    if ((internalCount == sdcardCount) || (externalCount == sdcardCount)) {
                        // 如果全部都是内置或都是外置再用api修改
                        String systemApiSdcardPath = Environment.getExternalStorageDirectory()
                                .getAbsolutePath();
                        MLog.i(TAG, "systemApiSdcardPath:" + systemApiSdcardPath);
                        for (SdcardInfo sdcardInfo : sSdcardList) {
                            if ((systemApiSdcardPath != null)
                                    && (systemApiSdcardPath.equalsIgnoreCase(sdcardInfo.mountPoint))) {
                                sdcardInfo.isInternal = true;
                            } else {
                                sdcardInfo.isInternal = false;
                            }
                        }
                    }
                }
                // A single output line containing "Volumes listed" means vdc reported no volumes,
                // so the system path is added as the only, internal, card.
                if (sdcardCount < 2) {
                    if ((lines != null) && (lines.length == 1)) {
                        if (lines[0].contains("Volumes listed")) {
                            String systemApiSdcardPath = Environment.getExternalStorageDirectory()
                                    .getAbsolutePath();
                            MLog.i(TAG, "Volumes listed empty, Use systemApiSdcardPath:"
                                    + systemApiSdcardPath);
                            SdcardInfo sdcardInfo = new SdcardInfo();
                            sdcardInfo.mountPoint = systemApiSdcardPath;
                            sdcardInfo.isInternal = true;
                            sSdcardList.add(sdcardInfo);
                        }
                    }
                }
                for (SdcardInfo sdcardInfo : sSdcardList) {
                    MLog.i(TAG, "mountPoint:" + sdcardInfo.mountPoint + ";isInternal:"
                            + sdcardInfo.isInternal);
                }
                // Only reached when vdc printed something. An empty result leaves sInited false,
                // so the next init call runs again even without reinit.
                sInited = true;
                long endTime = System.currentTimeMillis();
                MLog.i(TAG, "initFromVdc end, cost time:" + (endTime - startTime));
            }
        }
    }

    /**
     * 非root时通过/proc/mounts获取sdcard
     *
     * @param reinit 是否重新初始化
     */
    private static void initFromMounts(boolean reinit) {
        if ((sInited == false) || (reinit)) {
            long startTime = System.currentTimeMillis();
            MLog.i(TAG, "initFromMounts start");
            sSdcardList.clear();
            int internalCount = 0;
            int externalCount = 0;
            List<MountInfo> mountInfoList = getSdcardMountInfoList();
            Map<String, Boolean> mountPointMap = new HashMap<String, Boolean>();
            for (MountInfo mountInfo : mountInfoList) {
                // Only writable mount points are recorded in the map, so a later line for a mount
                // point that was not writable is still examined. Only the first writable line per
                // mount point is kept.
                if (mountPointMap.containsKey(mountInfo.mountPoint) == false) {
                    MLog.i(TAG, "sdcard mountInfo, deviceName:" + mountInfo.deviceName
                            + ";mountPoint:" + mountInfo.mountPoint);
                    // 设备
                    String device = null;
                    // Names like /dev/block/mmcblk1p1 or /dev/block/vold/179:33 already identify
                    // the block device, so df is not needed for them.
                    if (mountInfo.deviceName.matches(
                            "/dev/block/.+blk(\\d)p.+|/dev/block/vold/(\\d+):(\\d+)")) {
                        device = mountInfo.deviceName;
                    } else if (mountInfo.deviceName.equals("/dev/fuse")) {
                        device = getDevice(getMountPointForFuse(mountInfo.mountPoint));
                    } else {
                        device = getDevice(mountInfo.mountPoint);
                        if ("/dev/fuse".equals(device)) {
                            device = getDevice(getMountPointForFuse(mountInfo.mountPoint));
                        }
                    }
                    // 内置或外置
                    boolean isInternal = isInternal(device);
                    MLog.i(TAG, "device:" + device + ";isInternal:" + isInternal);
                    // 是否可写入
                    File file = new File(mountInfo.mountPoint);
                    // Mounts that don't exist or can't be written are neither listed nor counted.
                    if (file.exists() && file.canWrite()) {
                        MLog.i(TAG, "canWrite:" + mountInfo.mountPoint);
                        SdcardInfo sdcardInfo = new SdcardInfo();
                        sdcardInfo.mountPoint = mountInfo.mountPoint;
                        sdcardInfo.isInternal = isInternal;
                        mountPointMap.put(sdcardInfo.mountPoint, true);
                        sSdcardList.add(sdcardInfo);
                        if (isInternal) {
                            internalCount++;
                        } else {
                            externalCount++;
                        }
                    } else {
                        MLog.i(TAG, "can not canWrite:" + mountInfo.mountPoint);
                    }
                }
            }
            // 是否需要用API得到的sdcard修改结果
            int sdcardCount = sSdcardList.size();
            if (sdcardCount >= 2) {
                if ((internalCount == sdcardCount) || (externalCount == sdcardCount)) {
                    // 如果全部都是内置或都是外置再用api修改
                    String systemApiSdcardPath = Environment.getExternalStorageDirectory()
                            .getAbsolutePath();
                    MLog.i(TAG, "systemApiSdcardPath:" + systemApiSdcardPath);
                    for (SdcardInfo sdcardInfo : sSdcardList) {
                        if ((systemApiSdcardPath != null)
                                && (systemApiSdcardPath.equalsIgnoreCase(sdcardInfo.mountPoint))) {
                            sdcardInfo.isInternal = true;
                        } else {
                            sdcardInfo.isInternal = false;
                        }
                    }
                }
            }
            for (SdcardInfo sdcardInfo : sSdcardList) {
                MLog.i(TAG, "mountPoint:" + sdcardInfo.mountPoint + ";isInternal:"
                        + sdcardInfo.isInternal);
            }
            sInited = true;
            long endTime = System.currentTimeMillis();
            MLog.i(TAG, "initFromMounts end, cost time:" + (endTime - startTime));
        }
    }

    private static List<MountInfo> getSdcardMountInfoList() {
        List<MountInfo> list = new ArrayList<MountInfo>();
        String busybox = FileMan.getBusyboxPath();
        String cmd = busybox + " cat /proc/mounts";
        int timeout = -1;
        // Always run with root, independent of sRoot, unlike execCmd.
        ShellUtils.CommandResult result = ShellUtils.newInstance().exec(cmd, true, timeout);
        if (TextUtils.isEmpty(result.successMsg) == false) {
            String[] lines = result.successMsg.split("\\n");
            if ((lines != null) && (lines.length > 0)) {
                // 系统获取到的sdcard地址
                String systemApiSdcardPath = Environment.getExternalStorageDirectory()
                        .getAbsolutePath();
                MLog.i(TAG, "getSdcardMountInfoList, systemApiSdcardPath:" + systemApiSdcardPath);
                // Takes the first three whitespace-separated fields of a trimmed /proc/mounts
                // line: device, mount point and filesystem type. At least one more field must
                // follow, or the line is skipped.
                String regex = "(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+.*";
                Pattern pattern = Pattern.compile(regex);
                for (String line : lines) {
                    MLog.i(TAG, "getSdcardMountInfoList mount line:" + line);
                    Matcher matcher = pattern.matcher(line.trim());
                    if (matcher.matches()) {
                        MountInfo mountInfo = new MountInfo();
                        mountInfo.deviceName = matcher.group(1);
                        mountInfo.mountPoint = matcher.group(2);
                        mountInfo.fsType = matcher.group(3);
                        MLog.i(TAG, "getSdcardMountInfoList deviceName:" + mountInfo.deviceName
                                + ";mountPoint:" + mountInfo.mountPoint + ";fsType:"
                                + mountInfo.fsType);
                        // 是否为sdcard设备
                        if (isSdcardMountInfo(mountInfo, systemApiSdcardPath)) {
                            list.add(mountInfo);
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * 判断mount信息是否为sdcard的信息
     *
     * @param mountInfo           mount信息
     * @param systemApiSdcardPath sdcard地址
     * @return true, 是sdcard信息; false, 非sdcard信息
     */
    private static boolean isSdcardMountInfo(MountInfo mountInfo, String systemApiSdcardPath) {
        if (mountInfo == null) {
            return false;
        }
        if (TextUtils.isEmpty(mountInfo.deviceName) || TextUtils.isEmpty(mountInfo.mountPoint)
                || TextUtils.isEmpty(mountInfo.fsType)) {
            // 判断有效性
            return false;
        }
        // Checked first, so the system path is accepted whatever its device or type.
        if (mountInfo.mountPoint.equals(systemApiSdcardPath)) {
            // 系统api得到的sdcard
            return true;
        }
        // The listed emulated legacy and obb paths don't return here. They fall through to the
        // naming rule below, which none of them matches.
        if (mountInfo.deviceName.startsWith("/dev/fuse")) {
            // 只有这些目录继续按命名规则判断
            if ((mountInfo.mountPoint.equals("/storage/emulated/legacy"))
                    || (mountInfo.mountPoint.equals("/storage/emulated/0/Android/obb"))
                    || (mountInfo.mountPoint.equals("/storage/emulated/legacy/Android/obb"))) {
                // do nothing
            } else {
                return true;
            }
        }
        // The secure asec areas fall through the same way and are only kept if a later rule
        // accepts them.
        if (mountInfo.deviceName.startsWith("/dev/block/vold/")) {
            // /dev/block/vold/开头的设备，只有这些目录继续按命名规则判断
            if ((mountInfo.mountPoint.equals("/mnt/secure/asec"))
                    || (mountInfo.mountPoint.endsWith(".android_secure"))) {
                // do nothing
            } else {
                return true;
            }
        }
        if (mountInfo.deviceName.startsWith("/dev/block/mmcblk")
                && mountInfo.fsType.equals("vfat")) {
            // /dev/block/mmcblk开头的vfat类型设备
            return true;
        }
        // Accepts for example /sdcard, /mnt/sdcard1, /mnt/sdcard/external_sd, /external_sd,
        // /mnt/internal, /storage/sdcard0, /storage/extSdCard and /storage/external_sd. The whole
        // path must match.
        String sdcardRegex = "(/mnt)?/sdcard(\\d+)?|(/mnt)?(/sdcard)?/external_sd|/mnt/internal"
                + "|/storage/sdcard(\\d+)?|/storage/extSdCard|/storage/external_sd";
        if (Pattern.matches(sdcardRegex, mountInfo.mountPoint)) {
            // 符合命名规则的sdcard
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when no entry of the requested kind exists and the fallback is off or external
     * storage is not mounted. The fallback returns the same system path for internal and external
     * requests.
     */
    private static String getSdcardPath(boolean internal, boolean useFallback) {
        String sdcardPath = null;
        for (SdcardInfo sdcardInfo : sSdcardList) {
            if ((internal) && (sdcardInfo.isInternal)) {
                sdcardPath = sdcardInfo.mountPoint;
                break;
            }
            if ((internal == false) && (sdcardInfo.isInternal == false)) {
                sdcardPath = sdcardInfo.mountPoint;
                break;
            }
        }
        MLog.i(TAG, "sdcardPath:" + sdcardPath);
        if ((useFallback) && (TextUtils.isEmpty(sdcardPath))) {
            MLog.i(TAG, "Use system api to get sdcard path isInternal:" + internal);
            // use system api to get path
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                MLog.i(TAG, "Use system api sdcardPath:" + sdcardPath
                        + ";isInternal:" + internal);
            }
        }
        return sdcardPath;
    }

    private static String getDevice(String path) {
        String result2 = null;
        if (TextUtils.isEmpty(path) == false) {
            String busybox = FileMan.getBusyboxPath();
            String cmd = busybox + " df " + path;
            String result = execCmd(cmd, -1);
            MLog.i(TAG, cmd + " => \n" + result);
            // Newlines are replaced by spaces so the whole df output is one line. The leading
            // greedy ".*" then makes the regex bind to the last row. For the sample below, group 1
            // is /dev/block/mmcblk0p19. Returns null for an empty path or output that doesn't
            // match.
            result2 = result.replace("\n", " ");
            MLog.i(TAG, cmd + " => (single line) \n" + result2);
            // Filesystem              1K-blocks      Used Available Use% Mounted on
            // /dev/block/mmcblk0p19     4888208   1815660   2829464  40% /mnt/large_sd
            String regex = ".*\\s+(\\S+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\S+)\\s+(\\S+).*";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(result2);
            if (matcher.matches()) {
                String device = matcher.group(1);
                String blocks = matcher.group(2);
                String used = matcher.group(3);
                String available = matcher.group(4);
                String usePercent = matcher.group(5);
                String mp = matcher.group(6);
                MLog.i(TAG, "device:" + device + ";blocks:" + blocks + ";used:" + used
                        + ";available:" + available + ";use%:" + usePercent + ";mp:" + mp);
                result2 = device;
            } else {
                result2 = null;
            }
        }
        return result2;
    }

    private static String getMountPointForFuse(String mountPoint) {
        String realMountPoint = null;
        String binPath = FileMan.getBusyboxPath();
        String cmd = binPath + " ps | " + binPath + " grep sdcard";
        String result = execCmd(cmd, -1);
        MLog.i(TAG, cmd + " => \n" + result);
        String[] lines = result.split("\\n");
        if ((lines != null) && (lines.length > 0)) {
            // Expects the sdcard daemon's command line to contain a source path followed by a
            // target path, for example "/system/bin/sdcard -u 1023 -g 1023 /data/media
            // /mnt/shell/emulated". Group 3 is the source and group 5 the target.
            String regex = ".*(/system/bin/sdcard)([^/]*)(/\\S+)([^/]*)(/\\S+).*";
            Pattern pattern = Pattern.compile(regex);
            for (String line : lines) {
                MLog.i(TAG, "line:" + line);
                Matcher matcher = pattern.matcher(line);
                if (matcher.matches()) {
                    String srcDir = matcher.group(3);
                    String dstDir = matcher.group(5);
                    MLog.i(TAG, "srcDir:" + srcDir + ";dstDir:" + dstDir);
                    // Only an exact match of the target path counts. Without one, null is
                    // returned, getDevice returns null, and isInternal treats the card as
                    // external.
                    if (mountPoint.equals(dstDir)) {
                        realMountPoint = srcDir;
                        break;
                    }
                }
            }
        }
        MLog.i(TAG, "getDeviceForFuse realMountPoint:" + realMountPoint
                + ";mountPoint:" + mountPoint);
        return realMountPoint;
    }

    /**
     * A null or empty device gives false, meaning external.
     */
    private static boolean isInternal(String device) {
        boolean isInternal = false;
        if (TextUtils.isEmpty(device) == false) {
            // vold格式转换成block格式
            String regex = "/dev/block/vold/(\\d+):(\\d+)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(device);
            if (matcher.matches()) {
                String major = matcher.group(1);
                String minor = matcher.group(2);
                String name = getDeviceNameByMajorMinor(major, minor);
                // vold names like /dev/block/vold/179:1 carry only major:minor, so the partition
                // name is looked up in /proc/partitions to apply the digit rule below.
                device = "/dev/block/" + name;
            }
            // 是否内置
            MLog.i(TAG, "check isInternal for device:" + device);
            // The digit before "p" picks the kind: mmcblk0p19 is internal and mmcblk1p1 is
            // external. Every other name, including non-mmc devices, counts as internal.
            if (device.matches("/dev/block/.+0p.+")) {
                isInternal = true;
            } else if (device.matches("/dev/block/.+1p.+")) {
                isInternal = false;
            } else {
                isInternal = true;
            }
        }
        return isInternal;
    }

    private static String getDeviceNameByMajorMinor(String devMajor, String devMinor) {
        String name = "";
        String binPath = FileMan.getBusyboxPath();
        String cmd = binPath + " cat /proc/partitions";
        String result = execCmd(cmd, -1);
        MLog.i(TAG, cmd + " => \n" + result);
        String[] lines = result.split("\\n");
        if ((lines != null) && (lines.length > 0)) {
            // Lines must start with whitespace, as in "  179  1  1024 mmcblk0p1". This also skips
            // the header line.
            String regex = "\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\S+)";
            Pattern pattern = Pattern.compile(regex);
            for (String line : lines) {
                MLog.i(TAG, "line:" + line);
                Matcher matcher = pattern.matcher(line);
                if (matcher.matches()) {
                    String major = matcher.group(1);
                    String minor = matcher.group(2);
                    String blocks = matcher.group(3);
                    String partName = matcher.group(4);
                    MLog.i(TAG, "major:" + major + ";minor:" + minor + ";blocks:" + blocks
                            + ";name:" + partName);
                    if ((major.equals(devMajor)) && (minor.equals(devMinor))) {
                        name = partName;
                        break;
                    }
                }
            }
        }
        return name;
    }

    /**
     * Returns 0 for text that is not a number.
     */
    private static int parseState(String str) {
        int state = 0;
        try {
            state = Integer.parseInt(str);
        } catch (NumberFormatException ex) {
            MLog.i(TAG, "parseState NumberFormatException");
            ex.printStackTrace();
        }
        return state;
    }

    private static String execCmd(String cmd, int timeout) {
        // Runs as root only when sRoot is set. The -1 timeout is passed through to ShellUtils
        // unchanged.
        ShellUtils.CommandResult result = ShellUtils.newInstance().exec(cmd, sRoot, timeout);
        return result.successMsg;
    }
}
