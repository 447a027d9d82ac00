/*
 * Holds constants shared across the app: log tags, working directory names, string keys for
 * package and device data, backup file names and integer result codes. It also has two enums and a
 * lookup from ActionType to a lowercase name. The mutable Debug flag is the only state.
 */
package com.altevia.phone.util;

import java.util.HashMap;
import java.util.Map;

public class Settings {

	/**
	 * Ordinals follow declaration order, so inserting a constant shifts the ordinals after it.
	 */
	public enum DOWNLOAD_FLAG{
		TYPE, URL, ADD,DEL,START,STOP,PAUSE,CONTINUE,ERROR
	};
	
	/**
	 * getActionTypeNames gives each of these a string name.
	 */
	public enum ActionType {
		AT_None,AT_Flash,AT_ROOT,AT_Reboot,AT_RunScript,
		AT_UnlockScreen,AT_RemoveRoot,AT_UnlockBootloader,AT_UnlockNetwork,
		AT_Repair, AT_Other
	}

	/**
	 * Builds a new map on each call, so callers may change the result. All eleven constants are
	 * mapped, and AT_None maps to "0" rather than a word. A constant added to the enum looks up as
	 * null until it is added here.
	 */
	public static Map<ActionType, String> getActionTypeNames() {
		Map<ActionType, String> ActionTypeNames = new HashMap<ActionType, String>();
		ActionTypeNames.put(ActionType.AT_Reboot, "reboot");
		ActionTypeNames.put(ActionType.AT_RunScript, "runscript");
		ActionTypeNames.put(ActionType.AT_Flash,"flash");
		ActionTypeNames.put(ActionType.AT_ROOT,"root");
		ActionTypeNames.put(ActionType.AT_RemoveRoot,"removeroot");
		ActionTypeNames.put(ActionType.AT_UnlockScreen,"unlockscreen");
		ActionTypeNames.put(ActionType.AT_UnlockBootloader,"unlockbootloader");
		ActionTypeNames.put(ActionType.AT_UnlockNetwork,"unlocknetwork");
		ActionTypeNames.put(ActionType.AT_Repair,"repair");
		ActionTypeNames.put(ActionType.AT_Other,"other");
		ActionTypeNames.put(ActionType.AT_None,"0");
		return ActionTypeNames;
	}

	/**
	 * Public and not final, so any code can switch it at run time.
	 */
	public static boolean Debug = false;

	public final static String E_TAG = "ERROR";
	public final static String LUA_TAG="LUA";
	/**
	 * SZBTool.open uses this as its log tag.
	 */
	public static final String TAG = "AlteVia";

	/** 工作目录，存放节点所有的临时或固定文件的地方 */
	public static final String PATH_WORK = "altevia/phone";

	/** 升级包下载缓存目录 ,所有从节点下载的内容均存放在此 */
	public static final String PATH_DOWNLOAD = "download";

	/** 下载后选择节点更新的升级包缓存目录。,所有从节点下载的内容均存放在此 */
	public static final String PATH_CACHE = "cache";

	public static final String KEY_PACKAGE_NAME = "package_name";
	public static final String KEY_PACKAGE_PATH = "package_path";
	public static final String KEY_PACKAGE_TYPE = "package_type";
	public static final String KEY_PACKAGE_TYPE2 = "package_type2";
	public static final String KEY_PACKAGE_FILES = "package_files";

	/**
	 * Boolean aliases: FAILED is simply false.
	 */
	public static final boolean FAILED = false;
	public static final boolean SUCCESS = true;

	// ==================RECOVERY=========================
	public static final int SUCCEED_CODE = 10000;
	/**
	 * Numeric result codes; the two values differ by one.
	 */
	public static final int FAILED_CODE = 10001;

	public static final String KEY_SN = "sn";
	public static final String KEY_IMEI = "imei";
	public static final String KEY_BOOTLOADER_VER = "bl_ver";
	public static final String KEY_DEVICE_ID = "device_id";
	public static final String KEY_MODEL_ID = "model_id";
	public static final String KEY_HTC_CID = "htc_cid";
	public static final String KEY_BASE_VERSION = "base_version";
	public static final String KEY_INTERNAL_VERSION = "internal_version";
	public static final String KEY_ROM_ID = "rom_id";
	public static final String KEY_ANDROID_VERSION = "android_version";
	public static final String IS_FLASHING = "is_flash";

	public static final String FLAG_TITLE = "title";
	public static final String FLAG_URL = "url";

	public static final String REBOOT_APPLY_ROOT_TAG = "reboot_apply_root";

	public static final String ROM_PATH = "rom_path";
	public static final String ALTEVIA_BACKUP_DIR = "backup";

	public static final String BACKUP_CONTACTS_PKG_NAME = "CONTACTS.zip";
	public static final String BACKUP_CALLLOG_PKG_NAME = "CALLLOG.zip";
	public static final String BACKUP_SMS_PKG_NAME = "SMS.zip";

	/** 是否可以从服务器上取脚本 */
	public final static boolean IfCanDownloadScriptFromServer = false;
	public static final String ALTEVIA_DIR_IN_EXT_STORAGE = "AlteVia";

	/**
	 * 用于获取root是成功、失败、选择root类型、检测root状态等消息
	 */
	public static final String ROOT_STATUS = "root_status";
	/**
	 * Codes 2 to 6 are distinct, so these values can share one int field or switch without
	 * clashing.
	 */
	public static final int ROOT_RESULT_CHECK_SUCCEED = 2;
	public static final int ROOT_RESULT_CHECK_FAILED = 3;
	public static final int ROOT_CHECKING = 4;
	public static final String ROOT_ACTION = "root_action";
	public static final int REMOVE_ROOT = 5;
	public static final int TRY_ROOT = 6;


}
