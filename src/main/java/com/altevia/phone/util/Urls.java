/*
 * Builds service addresses as static strings. Most endpoints append a fixed path to the mutable
 * API host. switchHost replaces that host and the unlock host together, so it changes what every
 * later call returns. Strings built before a switch keep the old host. The update, license and
 * report addresses do not depend on the host choice.
 */
package com.altevia.phone.util;

public class Urls {

	public static final String AndroidBigDownloadPrefix="android-big-dl";
	public static final String PCBigDownloadPrefix="big-dl";
	private static final String Test_ApiHost = "http://test-service.flashhub.example/api/";
	private static final String Default_ApiHost = "http://service.flashhub.example/api/";
	private static final String Backup_ApiHost = "http://service.flashhub.example/api/";
	private static final String DefaultUnlockHost = "http://api.flashhub.example/htcemail/";
	private static final String BackupUnlockHost = "http://api.flashhub.example/htcemail/";

	/**
	 * This starts at the default host, and only switchHost reassigns it.
	 */
	private static String g_ApiHost = Default_ApiHost;
	private static String g_AppApiHost = "http://app.flashhub.example/api/";
	private static String g_RomMarketHost = "http://rom.flashhub.example/";
	private static String g_UnlockHost = DefaultUnlockHost;

	private static String g_Channel = "";
	

	private static String baseDownload = "http://dl.flashhub.example/";

	public static enum HostType {
		Default, Backup
	}

	/**
	 * Hosts end with a slash, so the endpoint name is appended directly.
	 */
	public static String findScript() {
		return getApiHost() + "get_script";
	}

	public static String RomInfo() {
		return getApiHost() + "rom_info";
	}

	public static String GetFlashFiles() {
		return getApiHost() + "get_flash_files";
	}

	public static String getApiHost() {
		return g_ApiHost;
	}

	/**
	 * This reads the field directly and gives the same value as getApiHost.
	 */
	public static String Check() {
		return g_ApiHost + "ping";
	}

	public static void switchHost(HostType type) {
		// Any value other than Default selects the backup pair. The API host and the unlock host
		// always change together.
		if (type == HostType.Default) {
			g_ApiHost = Default_ApiHost;
			g_UnlockHost = DefaultUnlockHost;
		} else {
			g_ApiHost = Backup_ApiHost;
			g_UnlockHost =BackupUnlockHost;
		}
	}

	public static String Feedback() {
		return g_ApiHost + "upload_flash_log";
	}

	public static String Update() {
		return "http://update.flashhub.example/check";
	}

	public static String License() {
		return "http://www.flashhub.example/root-disclaimer.htm";
	}

	/**
	 * The icon name is appended without encoding.
	 */
	public static String RomIcon(String icon) {
		return baseDownload + "romlibrary-image/roms/images/" + icon;
	}

	/**
	 * The result has the form base + "rom/" + hash + "?_k=…&filename=" + name. Neither value is
	 * URL-encoded, so a name containing '&' or spaces changes the query.
	 */
	public static String RomDownloadUrl(String name, String hash) {
		return baseDownload + "rom/" + hash
				+ "?_k=YOUR_DOWNLOAD_KEY&filename=" + name;
	}

	public static String GetRom() {
		return g_ApiHost + "get_rom";
	}

	public static String GetModleId() {
		return g_ApiHost + "get_model";
	}

	public static String getRomList() {
		return g_ApiHost + "get_android_romlist";
	}

	public static String getAndroidrom() {
		return g_ApiHost + "get_androidrom";
	}

	public static String getChannel() {
		return null;
	}

	public static String Report() {
		return "http://stats.reporting.example/report/product/log";
	}
}
