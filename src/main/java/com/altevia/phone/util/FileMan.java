/*
 * Builds paths under the app's work folder and cache, making folders on request, and copies or
 * reads assets and files. Every path starts from the Context held by UtilBase, so
 * UtilBase.setContext must run first. getFilePath keeps one sub-folder per FileType, and
 * getBusyboxPath uses it to install busybox from assets on first lookup. Failures are logged and
 * returned as "", null or false, except in emptyFolder, which throws.
 */
package com.altevia.phone.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.UUID;

/**
 * The app's work folder (Settings.PATH_WORK under its files dir), one sub-folder a FileType.
 */
public class FileMan {
	public enum FileType {
		FT_Files, FT_Drivers, FT_Tools
	}

	private static final String SCRIPTS_FOLDER = "scripts";
	private static final String TMP_FOLDER = "tmp";
	private static final String BUSYBOX = "busybox";
	private static FileMan fileMan = null;

	/**
	 * Synchronized so that two threads calling it for the first time at once still get one
	 * instance.
	 */
	public static synchronized FileMan getInstance() {
		if (fileMan == null) {
			fileMan = new FileMan();
		}
		return fileMan;
	}

	public static String getWorkDir() {
		return UtilBase.getContext().getFilesDir().getAbsolutePath() + File.separator + Settings.PATH_WORK;
	}

	/**
	 * FT_Files and any other value fall through to "files"; a null type throws
	 * NullPointerException at the switch.
	 */
	public static String getFileTypeString(FileType type) {
		switch (type) {
		case FT_Drivers:
			return "drivers";
		case FT_Tools:
			return "tools";
		default:
			return "files";
		}
	}

	/**
	 * The file's path in the type's folder, whether or not the file exists yet. The folder is made.
	 */
	public String getFilePath(String name, FileType type) {
		File dir = new File(getWorkDir(), getFileTypeString(type));
		dir.mkdirs();
		return new File(dir, name).getAbsolutePath();
	}

	/**
	 * The file's path when it exists, else "".
	 */
	public String getLocalFilePath(String name, FileType type) {
		String path = getFilePath(name, type);
		// Even a miss leaves the type's folder created, because getFilePath makes it.
		return new File(path).exists() ? path : "";
	}

	public static String getFileTargetPath(String name, FileType type) {
		return getInstance().getFilePath(name, type);
	}

	/**
	 * A local script's path in dir, or in the work folder's scripts when dir is empty; "" when
	 * there is none.
	 */
	public String searchScript(String name, String dir) {
		if (StringUtil.isEmpty(dir)) {
			dir = getWorkDir() + File.separator + SCRIPTS_FOLDER;
		}
		File file = new File(dir, name);
		return file.isFile() ? file.getAbsolutePath() : "";
	}

	/**
	 * Copies in 8 KB chunks and overwrites any target file; false, with the error logged, when the
	 * asset is missing or the target can't be opened.
	 */
	public static boolean copyAssetsFile(String assetPath, String targetDir, String targetName) {
		InputStream in = null;
		OutputStream out = null;
		try {
			new File(targetDir).mkdirs();
			in = UtilBase.getContext().getAssets().open(assetPath);
			out = new FileOutputStream(new File(targetDir, targetName));
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (IOException e) {
			MLog.e(e);
			return false;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * The asset's bytes, or null when it can't be read.
	 */
	public static byte[] readBytesFromAssets(String path, String encoding) {
		InputStream in = null;
		try {
			in = UtilBase.getContext().getAssets().open(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			MLog.d("No asset " + path);
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * A new empty folder in the app's external cache, where large files have room, or in its cache
	 * when there is no external storage.
	 */
	public static File newLargeTmpDir() {
		Context context = UtilBase.getContext();
		File base = context.getExternalCacheDir();
		if (base == null) {
			base = context.getCacheDir();
		}
		File dir = new File(base, mkRandomName(base.getAbsolutePath(), ""));
		dir.mkdirs();
		return dir;
	}

	public static String getTmpDir() {
		File dir = new File(getWorkDir(), TMP_FOLDER);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * Deletes everything inside folder and keeps the folder.
	 */
	public static void emptyFolder(File folder) throws FileNotFoundException {
		// A missing path or a plain file throws, so callers can tell that nothing was emptied.
		if (!folder.isDirectory()) {
			throw new FileNotFoundException(folder.getAbsolutePath());
		}
		for (File file : folder.listFiles()) {
			if (file.isDirectory()) {
				// Sub-folders are emptied first because File.delete fails on a folder that still
				// has contents.
				emptyFolder(file);
			}
			file.delete();
		}
	}

	/**
	 * A name, ending in suffix, that nothing in dir has yet.
	 */
	public static String mkRandomName(String dir, String suffix) {
		String name;
		do {
			// A random UUID has 32 hex digits once its dashes are removed; the first 16 plus the
			// suffix form the name, and the loop draws again only when that name is already taken
			// in dir.
			name = UUID.randomUUID().toString().replace("-", "").substring(0, 16) + suffix;
		} while (new File(dir, name).exists());
		return name;
	}

	/**
	 * The file's text, or "" when it can't be read.
	 */
	public static String readFileToString(File file) {
		try {
			// Decoded with the platform's default charset; a missing or unreadable file gives the
			// same "" as an empty one.
			return new String(Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * The busybox tool, copied from the assets on first use.
	 */
	public static String getBusyboxPath() {
		File tool = new File(getFileTargetPath(BUSYBOX, FileType.FT_Tools));
		if (!tool.exists()) {
			copyAssetsFile("files/" + BUSYBOX, tool.getParent(), BUSYBOX);
		}
		// Reapplied on every call; false as the second argument grants execute to all users, not
		// just the owner.
		tool.setExecutable(true, false);
		return tool.getAbsolutePath();
	}

	private static void closeQuietly(Closeable c) {
		// Accepts null so that finally blocks can close streams that were never opened; a failed
		// close is logged, not thrown.
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				MLog.e(e);
			}
		}
	}
}
