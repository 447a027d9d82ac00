/*
 * Gathers device details into a string-keyed map by running `getprop` through a shell helper and
 * parsing its "[key]: [value]" lines, then adding IMEI and battery level from `dumpsys`, the
 * kernel string, and storage sizes from `df`. `readDeviceInfo` drives the flow:
 * `readDevicePropertys` calls `readPropertys`, which hands the raw properties to
 * `readDetailedPropertys` to map them onto the fixed `KEY_` names, and then runs the vendor
 * readers in `prop_readers`. If the scan leaves `device_id` empty, `android.os.Build` values fill
 * the gaps. The result is cached in the static `mDeviceInfos`, which `valueOf` reads and refills
 * on demand. `readPropertysByFile` feeds a key=value file through the same mapping.
 */
package com.altevia.phone.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static, so the cache and reader list are shared by every caller in the process.
 */
public class propertysreader {
	/**
	 * `readDevicePropertys` and `readPropertys` accept one of these, and `readDeviceInfo` passes
	 * null.
	 */
	public static interface ReadInfoStatusCallback
	{
		public void readInfoStatusChange(String status);
	};
	public static int PROPERTY_VERSION = 1;
	/**
	 * Output-map keys; `valueOf` callers must use these exact strings to find the normalized
	 * values.
	 */
	public static String KEY_DEVICE_ID = "device_id";
	public static String KEY_MODEL_ID = "model_id";
	public static String KEY_MODEL_NAME = "model_name";
	public static String KEY_BASE_VERSION = "base_version";
	public static String KEY_ANDROID_VERSION = "android_version";
	public static String KEY_INTERNAL_VERSION = "internal_version";
	public static String KEY_DISPLAY_VERSION = "display_version";
	public static String KEY_BASEBAND = "baseband";
	public static String KEY_SDK_VERSION = "sdk_version";
	public static String KEY_MANUFACTURER = "manufacturer";
	public static String KEY_BRAND = "brand";
	public static String KEY_IMEI = "imei";
	public static String KEY_SN = "sn";
	public static String KEY_VID = "vid";
	public static String KEY_PID = "pid";
	public static String KEY_BATTERY_LEVEL = "battery_level";
	public static String KEY_SDCARD_SIZE = "sdcard_size";
	public static String KEY_SDCARD_FREE = "sdcard_free";
	public static String KEY_KERNEL_VERSION = "kernel_ver";
	public static String KEY_CACHE_VER = "cache_ver";
	/**
	 * Counts as valid only when it is non-empty and contains `KEY_DEVICE_ID`; `readDeviceInfo`
	 * assigns it the caller's own map object, so later changes to that map show up here.
	 */
	private static Map<String, Object> mDeviceInfos;
	/**
	 * Substring test on the lowercased manufacturer, so "Samsung Electronics" matches "samsung";
	 * the needle must already be lowercase.
	 */
	private static boolean isMatch(Map<String, Object> orgi_prop, String manufacturer)
	{
		 String val = StringUtil.getDefaultEmpty(orgi_prop, "ro.product.manufacturer"); 
		 return val.toLowerCase(Locale.getDefault()).contains(manufacturer);
	}
	/**
	 * Returning true claims the device and stops the loop in `readDetailedPropertys`, so later
	 * readers never run for it.
	 */
	interface prop_read_func
	{
		boolean read(Map<String, Object> orgi_prop, Map<String, Object> dst_prop);
	}
	/**
	 * Overwrites `device_id` with ro.product.device and adds the bootloader under "bl_ver";
	 * base_version is replaced only when an entry exists and is empty.
	 */
	public static class google_propertys_reader implements prop_read_func
	{
		public boolean read(Map<String, Object> orgi_prop,  Map<String, Object> dst_prop)
		{
			if (isMatch(orgi_prop,"google"))
			{
				if (dst_prop.get(propertysreader.KEY_BASE_VERSION) != null && StringUtil.isEmpty(dst_prop.get(propertysreader.KEY_BASE_VERSION)))
					dst_prop.put(propertysreader.KEY_BASE_VERSION, orgi_prop.get("ro.boot.baseband"));
				dst_prop.put(propertysreader.KEY_INTERNAL_VERSION, orgi_prop.get("ril.sw_ver"));
				dst_prop.put("bl_ver", orgi_prop.get("ro.bootloader"));
				dst_prop.put(propertysreader.KEY_DEVICE_ID, orgi_prop.get("ro.product.device"));
				return true;
			}
			return false;
		}
	};
	/**
	 * Here `device_id` becomes ro.product.model, and base_version is taken from ril.sw_ver when it
	 * is absent or empty.
	 */
	public static class samsung_propertys_reader implements prop_read_func
	{		
		public boolean read(Map<String, Object> orgi_prop,
				Map<String, Object> dst_prop) {
			if (isMatch(orgi_prop,"samsung"))
			{
				if (dst_prop.get(propertysreader.KEY_BASE_VERSION) == null || StringUtil.isEmpty(dst_prop.get(propertysreader.KEY_BASE_VERSION)))
					dst_prop.put(propertysreader.KEY_BASE_VERSION,orgi_prop.get("ril.sw_ver"));
				dst_prop.put(propertysreader.KEY_INTERNAL_VERSION,orgi_prop.get("ro.build.PDA"));
				dst_prop.put(propertysreader.KEY_DEVICE_ID,orgi_prop.get("ro.product.model"));
				return true;
			}
			return false;
		}
	};
	/**
	 * base_version is replaced by ril.sw_ver whenever the key exists, even if it already holds a
	 * value; also adds "htc_cid" and "bl_ver".
	 */
	public static class htc_propertys_reader implements prop_read_func
	{
		public boolean read(Map<String, Object> orgi_prop,
				Map<String, Object> dst_prop) {
			if (isMatch(orgi_prop,"htc"))
			{
				if (dst_prop.containsKey(propertysreader.KEY_BASE_VERSION))
					dst_prop.put(propertysreader.KEY_BASE_VERSION,orgi_prop.get("ril.sw_ver"));
				dst_prop.put(propertysreader.KEY_INTERNAL_VERSION,orgi_prop.get("ro.aa.romver"));
				dst_prop.put("htc_cid",orgi_prop.get("ro.aa.maincid"));
				dst_prop.put("bl_ver",orgi_prop.get("ro.bootloader"));
				dst_prop.put(propertysreader.KEY_DEVICE_ID, orgi_prop.get("ro.product.device"));
				return true;
			}
			return false;
		}
	};
	/**
	 * Only swaps `device_id` for ro.product.model.
	 */
	public static class oppo_propertys_reader implements prop_read_func
	{
		public boolean read(Map<String, Object> orgi_prop,
				Map<String, Object> dst_prop) {
			if (isMatch(orgi_prop,"oppo"))
			{
				dst_prop.put(propertysreader.KEY_DEVICE_ID,orgi_prop.get("ro.product.model"));
				return true;
			}
			return false;
		}
	};
	/**
	 * Same rule as the oppo reader, matched on "gionee".
	 */
	public static class gionee_propertys_reader implements prop_read_func
	{
		public boolean read(Map<String, Object> orgi_prop,
				Map<String, Object> dst_prop) {
			if (isMatch(orgi_prop,"gionee"))
			{
				dst_prop.put(propertysreader.KEY_DEVICE_ID,orgi_prop.get("ro.product.model"));
				return true;
			}
			return false;
		}
	};	
	/**
	 * Returns NoError on a cache hit or a successful scan; otherwise it returns
	 * READ_DEV_INFO_UNKNOW_ERROR after filling the map from `Build`. In both cases `info` holds
	 * the data afterwards.
	 */
	public static ErrDef.ErrorCode readDeviceInfo(Map<String, Object> info)
	{
		// Cache hit copies entries into `info` without clearing it first, so keys already in
		// `info` that the cache lacks survive.
		if ((mDeviceInfos != null) && (mDeviceInfos.size() > 0) && mDeviceInfos.containsKey(KEY_DEVICE_ID))
		{
			for (String key: mDeviceInfos.keySet())
				info.put(key, mDeviceInfos.get(key));
			return ErrDef.ErrorCode.NoError;
		}
		// Cleared so a failed scan cannot mix in stale entries from the caller.
		info.clear();
		boolean read_success = readDevicePropertys(info,null);
		if (read_success)
		{
			// The caller's map becomes the cache itself.
			mDeviceInfos = info;
			return ErrDef.ErrorCode.NoError;
		}
		else{
			// Fall back to the Build values for anything the property scan missed
			if (StringUtil.getDefaultEmpty(info, propertysreader.KEY_DEVICE_ID).equals(""))
				info.put(propertysreader.KEY_DEVICE_ID, Build.DEVICE);
			if (StringUtil.getDefaultEmpty(info, propertysreader.KEY_MODEL_NAME).equals(""))
				info.put(propertysreader.KEY_MODEL_NAME, Build.MODEL);
			if (StringUtil.getDefaultEmpty(info, propertysreader.KEY_MANUFACTURER).equals(""))
				info.put(propertysreader.KEY_MANUFACTURER, Build.MANUFACTURER);
			if (StringUtil.getDefaultEmpty(info, propertysreader.KEY_BRAND).equals(""))
				info.put(propertysreader.KEY_BRAND, Build.BRAND);
			if (StringUtil.getDefaultEmpty(info, propertysreader.KEY_DISPLAY_VERSION).equals(""))
				info.put(propertysreader.KEY_DISPLAY_VERSION,Build.DISPLAY);
			if (StringUtil.getDefaultEmpty(info, propertysreader.KEY_ANDROID_VERSION).equals(""))
				info.put(propertysreader.KEY_ANDROID_VERSION,Build.VERSION.RELEASE);
			// Stored as the Integer 1, not a String, unlike the other fallbacks.
			if (StringUtil.getDefaultEmpty(info, propertysreader.KEY_BASE_VERSION).equals(""))
				info.put(propertysreader.KEY_BASE_VERSION,1);
			if (StringUtil.getDefaultEmpty(info, propertysreader.KEY_IMEI).equals(""))
			{
				// Needs `UtilBase.getContext()` to be set, and `TelephonyManager.getDeviceId`
				// requires the phone-state permission.
				TelephonyManager m = (TelephonyManager) UtilBase.getContext().getSystemService(Context.TELEPHONY_SERVICE);
				String imei = m.getDeviceId();
				info.put(propertysreader.KEY_IMEI,imei);
			}
			if (StringUtil.getDefaultEmpty(info, propertysreader.KEY_SN).equals(""))
				info.put(propertysreader.KEY_SN,Build.SERIAL);
			// The fallback map is cached too; `KEY_DEVICE_ID` has been put above, so the next call
			// takes the cached branch and returns NoError.
			mDeviceInfos = info;
			return ErrDef.ErrorCode.READ_DEV_INFO_UNKNOW_ERROR;
		}
	}
	/**
	 * Triggers a full read when the cache is not usable, ignoring the returned status; the answer
	 * comes from `StringUtil.getDefaultEmpty` on the cache.
	 */
	public static String valueOf(String key){
		if ((mDeviceInfos == null) || (mDeviceInfos.size()<0) || !mDeviceInfos.containsKey(propertysreader.KEY_DEVICE_ID))
			readDeviceInfo(new HashMap<String, Object>());
		return StringUtil.getDefaultEmpty(mDeviceInfos, key);
	};

	/**
	 * Order matters because the first reader whose manufacturer substring matches wins; a null
	 * entry also ends the loop.
	 */
	public static prop_read_func[] prop_readers = new prop_read_func[]{
		new google_propertys_reader(),
		new samsung_propertys_reader(),
		new htc_propertys_reader(),
		new oppo_propertys_reader(),
		new gionee_propertys_reader()
	};
	
	/**
	 * Passes the result of `readPropertys` straight through.
	 */
	public static boolean readDevicePropertys(Map<String, Object> props,ReadInfoStatusCallback cb)
	{
		if (!readPropertys(props,cb))
			return false; 
		return true;
	};
	/**
	 * Returns true only if `device_id` is non-empty at the end, after the vendor readers may have
	 * replaced it; an empty `getprop` result aborts before anything is written to `props`.
	 */
	static boolean readPropertys(Map<String, Object> props,ReadInfoStatusCallback cb){
		ShellUtils s = ShellUtils.newInstance();
		Map<String, Object> allProps = new HashMap<String,Object>();
		String propStr = s.execJniCmd("getprop");
		if (StringUtil.isEmpty(propStr))
			return false;
		String[] listLine = propStr.split("\n");
		// getprop prints one "[key]: [value]" pair per line
		for (String line: listLine)
		{
			// Lines without the bracketed pair are logged and skipped.
			Pattern p = Pattern.compile("\\[(.*)\\]:\\s*\\[(.*)\\]");
			Matcher m = p.matcher(line);
			boolean bFound = m.find();
			if (!bFound)
			{
			    MLog.i(line+" not match ----------------------");
				continue;
			}
			// Only lines with exactly one colon are kept: "[ro.product.brand]: [google]" gives key
			// "ro.product.brand" and value "google", while a value that itself contains a colon
			// yields three parts and the line is dropped.
			String[] info = line.split(":");
			if (info.length == 2)
			{
				String key = info[0].trim().replace("[","").replace("]","");
				String value = info[1].trim().replace("[","").replace("]","");
				allProps.put(key, value);
			}
		}
		// The IMEI query is skipped when the pid string resource equals this value.
		if (!"com.altevia.root.en".equals(UtilBase.getContext().getString(R.string.pid)))
		{
			propStr = s.exec("dumpsys iphonesubinfo",false,-1).successMsg;
			// Takes the first run of digits after "Device ID = ".
			Pattern rxImei = Pattern.compile("Device ID = (\\d+)");
			Matcher matcher = rxImei.matcher(propStr);
		    if (matcher.find()){
		    	props.put(KEY_IMEI, matcher.group(1).trim());
		    }
		}
		if (allProps.containsKey("gsm.version.baseband")){
			props.put(KEY_BASEBAND, allProps.get("gsm.version.baseband"));
			// A baseband starting with "MAUI." sets vid to "mtk"; `readDetailedPropertys` later
			// replaces it if the manufacturer maps to a non-empty code.
			if (StringUtil.getDefaultEmpty(allProps, "gsm.version.baseband").startsWith("MAUI.")){
				props.put(KEY_VID, "mtk");
			}
		}
		// Battery level is stored as the digit string from the first "level: N" match.
		propStr = s.exec("dumpsys battery",false,-1).successMsg;
		Pattern powerPattern = Pattern.compile("level: (\\d+)");
		Matcher rxBattery = powerPattern.matcher(propStr);
	    if (rxBattery.find()){
	    	props.put(KEY_BATTERY_LEVEL, rxBattery.group(1).trim());
	    }
	    // The raw `/proc/version` output is stored as-is.
	    props.put(KEY_KERNEL_VERSION, s.exec("cat /proc/version",false,-1).successMsg);
	    float sd_total = 0.0f;
	    float sd_free = 0.0f;
	    // Sizes are float byte counts; when sdcard reports a total of 0 (including no matching
	    // line), the emmc partition is tried instead.
	    float[] sizes = getParatitionSize("sdcard");
	    sd_total = sizes[0];
	    sd_free = sizes[1];
	    if (sd_total <= 0.0f){
	    	sizes = getParatitionSize("emmc");
	    	sd_total = sizes[0];
	    	sd_free = sizes[1];
	    }
	    props.put(KEY_SDCARD_SIZE, sd_total);
		props.put(KEY_SDCARD_FREE, sd_free);
		readDetailedPropertys(allProps,props); 
		return !StringUtil.getDefaultEmpty(props,KEY_DEVICE_ID).equals("");
	}
	/**
	 * Returns {total, free} in bytes from the first `df` line that mentions `part`, has exactly
	 * five whitespace fields and a non-zero total. For example, "/mnt/sdcard 7.8G 1.2G 6.6G 4096"
	 * gives total from 7.8G and free from 6.6G; with no such line it returns {0, 0}.
	 */
	public static float[] getParatitionSize(String part){
		ShellUtils s = ShellUtils.newInstance();
		String[] sl = s.exec("df " + part,false,-1).successMsg.split("\n");
		float[] sizes = new float[2];
		for (String l: sl)
		{
			if (l.contains(part)){
				String[] ss = l.split("\\s+");
				if (ss.length==5){
					float total = formatSize(ss[1]);
					float free = formatSize(ss[3]);
					if (total == 0)	continue;
					sizes[0]=total;
					sizes[1]=free;
					return sizes;
				}
			}
		}
		return sizes;
	}
	/**
	 * `split` is used as a regex by `String.split`. Lines starting with "#" are ignored, and a key
	 * already holding a non-null value is not overwritten, so the first occurrence wins. "a=b=c"
	 * splits into three parts and stores "a" with an empty value. The method always returns true.
	 */
	public static boolean readStrPropertys(String string,
			Map<String, Object> props, String split) {
		String[] sl = string.split("\n");
		for (String s: sl){
			s = s.trim();
			if (s.startsWith("#")) continue;
			if (s.contains(split)){
				String[] kv = s.split(split);
				String key = kv[0].trim();
				if (props.get(key)==null){
					String s1 = (kv.length == 2) ? kv[1] : "";
					props.put(key, s1.trim());
				}
			}
		}
		return true;
	}
	/**
	 * Converts a `df` size with a g/m/k suffix (optionally followed by "b") to bytes using powers
	 * of 1024. For example, "1.5G" gives 1.5 × 1073741824 = 1610612736, and "512m" gives
	 * 536870912. A string with no such suffix, such as "100", returns 0. A non-numeric prefix
	 * makes `Float.parseFloat` throw NumberFormatException.
	 */
	public static float formatSize(String sizeStr)
	{
		sizeStr = sizeStr.toLowerCase(Locale.getDefault()).trim();
		float size = 0.0f;
		// "gb"/"mb"/"kb" suffixes are two characters long, "g"/"m"/"k" one
		int suffixLen = sizeStr.endsWith("b") ? 2 : 1;
		if (sizeStr.endsWith("gb") || sizeStr.endsWith("g")){
			size = Float.parseFloat(sizeStr.subSequence(0, sizeStr.length() - suffixLen).toString());
			return (size * 1024f * 1024f * 1024f);
		}
		else if (sizeStr.endsWith("mb") || sizeStr.endsWith("m")){
			size = Float.parseFloat(sizeStr.subSequence(0, sizeStr.length() - suffixLen).toString());
			return size * 1024f * 1024f;			
		}
		else if (sizeStr.endsWith("kb") || sizeStr.endsWith("k")){
			size = Float.parseFloat(sizeStr.subSequence(0, sizeStr.length() - suffixLen).toString());
			return size * 1024f;			
		}
		return size;
	}
	/**
	 * Writes with `put`, so these values replace earlier entries under the same keys; missing
	 * source properties are stored as null.
	 */
	public static void readDetailedPropertys(Map<String, Object> orgi_prop, Map<String, Object> dst_prop)
	{
		dst_prop.put(KEY_ANDROID_VERSION, orgi_prop.get("ro.build.version.release"));
		if (orgi_prop.containsKey("ro.build.version.sdk"))
			dst_prop.put(KEY_SDK_VERSION, orgi_prop.get("ro.build.version.sdk"));
		if (!StringUtil.getDefaultEmpty(orgi_prop, "ro.product.manufacturer").toLowerCase(Locale.getDefault()).equals("unknown")) {
			dst_prop.put(KEY_MANUFACTURER, orgi_prop.get("ro.product.manufacturer"));
		}
		dst_prop.put(KEY_BRAND, orgi_prop.get("ro.product.brand"));
		// Vendor readers below may replace this with the model name or keep it.
		dst_prop.put(KEY_DEVICE_ID, orgi_prop.get("ro.product.device"));
		dst_prop.put(KEY_MANUFACTURER, orgi_prop.get("ro.product.manufacturer"));
		dst_prop.put(KEY_MODEL_NAME, orgi_prop.get("ro.product.model"));
		dst_prop.put(KEY_DISPLAY_VERSION, orgi_prop.get("ro.build.display.id"));
		// An empty code leaves any earlier vid, such as "mtk", in place.
		String vid = getVendorIdByManufacturer(StringUtil.getDefaultEmpty(dst_prop, KEY_MANUFACTURER));
		if (!StringUtil.isEmpty(vid))
			dst_prop.put(KEY_VID, vid);
		// The serial is taken from ro.serialno only if nothing has been stored under `KEY_SN` yet.
		if ((dst_prop.get(KEY_SN) == null) || StringUtil.isEmpty(dst_prop.get(KEY_SN)))
			dst_prop.put(KEY_SN, orgi_prop.get("ro.serialno"));
		// The first vendor reader that recognises the manufacturer wins
		for (int i = 0;i<prop_readers.length;i++)
		{
			prop_read_func reader = prop_readers[i];
			if ((reader==null) || reader.read(orgi_prop, dst_prop))
				break;
		}
	};
	/**
	 * Returns false only when the file cannot be read; I/O errors are printed and the method still
	 * returns true. The whole file is loaded in one array sized from `file.length()`.
	 */
	public static boolean readPropertysByFile(Map<String, Object> props,String phy_name)
	{
		boolean bRet = true;
		File file = new File(phy_name);
	    if (file.canRead())
	    {
	    	RandomAccessFile raf = null;
			 try {
	            raf = new RandomAccessFile(file, "r");
	            byte[] bytes = new byte[(int)file.length()];
	            raf.readFully(bytes);
	            String propStr = StringUtil.convertASCIIToString(bytes);
	            Map<String, Object> allProps = new HashMap<String, Object>();
	            // Parses key=value lines and normalizes them with the same mapping used for
	            // `getprop` output.
	            readStrPropertys(propStr, allProps,"=");
				readDetailedPropertys(allProps, props);	            
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	            if (raf != null) {
	                try {
	                    raf.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }
	    }
	    else
	    	bRet = false;
		return bRet;
	}
		/**
		 * Matches the whole lowercased name exactly, unlike the substring test in `isMatch`, so
		 * "samsung electronics" returns "". Space, underscore and hyphen spellings share one code,
		 * and any unlisted name yields "".
		 */
		public static String getVendorIdByManufacturer(String manufacturer)
		{
			switch (manufacturer.toLowerCase(Locale.getDefault()))
			{
				case "samsung":  return "04E8";
				case "htc": return "0BB4";
				case "lg": return "1004";
				case "motorola": return "22B8";
				case "sony":return "054C";
				case "huawei":return "12D1";
				case "zte":return "19D2";
				case "google":return "18D1";
				case "qualcomm":return "05C6";
				case "pantech":return "10A9";
				case "acer":return "0502";
				case "dell":return "413C";
				case "asus":return "0B05";
				case "garmin_asus":return "091E";
				case "nook":return "2080";
				case "kyocera":return "0482";
				case "lenovo":return "17EF";
				case "otgv":return "2257";
				case "pegatron":return "1D4D";
				case "teleepoch":return "2340";
				case "k-touch":
				case "k_touch":
				case "k touch":return "24E3";
				case "sharp":return "04DD";
				case "sony ericsson":
				case "sony_ericsson":
				case "sony-ericsson":return "0FCE";
				case "kt tech":
				case "kt-tech":
				case "kt_tech":return "2116";
				case "nec":return "0409";
				case "pmc-sierra":
				case "pmc_sierra":
				case "pmc sierra":return "04DA";
				case "sk telesys":
				case "sk_telesys":
				case "sk-telesys":return "1F53";
				case "fujitsu":return "04C5";
				case "toshiba":return "0930";
				case "foxconn":return "0489";
				case "philips":return "0471";
				case "fujitsu_toshiba":return "04C5";
				case "hisense":return "109B";
				case "nvidia":return "0955";
				default:return "";
			}
		}
	
}
