/*
 * Caches MD5 hashes in a static map keyed by absolute path, length and modification time. A file
 * that changes in size or time gets a new key and is hashed again, while the old entry stays in
 * the map. getHash is synchronized, so callers wait on each other, even during a long hash.
 */
package com.altevia.phone.util;

import android.content.Context;

import com.altevia.phone.util.net.MD5Wrap;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * MD5 hashes of files, kept by path, size and time so that a big ROM is hashed once.
 */
public class HashCache {
	private static final Map<String, String> sHashes = new HashMap<String, String>();

	public static String getFileHash(String name, FileMan.FileType type) {
		return getHash(FileMan.getInstance().getFilePath(name, type));
	}

	public static String getRomHash(String path, Context context) {
		return getHash(path);
	}

	private static synchronized String getHash(String path) {
		File file = new File(path);
		String key = file.getAbsolutePath() + "|" + file.length() + "|" + file.lastModified();
		String hash = sHashes.get(key);
		if (hash == null) {
			try {
				hash = MD5Wrap.getMD5(file);
				sHashes.put(key, hash);
			} catch (IOException e) {
				MLog.e(e);
				// Failures give "" and are not stored, so the next call tries again.
				return "";
			} catch (NoSuchAlgorithmException e) {
				MLog.e(e);
				return "";
			}
		}
		return hash;
	}
}
