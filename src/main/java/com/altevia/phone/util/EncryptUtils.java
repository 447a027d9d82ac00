/*
 * Decrypts a script buffer by staging it in a temporary cache file, because RC4Wrapper.DecodeFile
 * takes paths rather than bytes. The decoded output goes into a second temporary file, which is
 * then read back. Both files are deleted in finally whatever the outcome, and an IOException is
 * logged and gives null.
 */
package com.altevia.phone.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class EncryptUtils {
	/**
	 * Decrypts a script in RC4Wrapper's file format ("WMS!" and RC4 with its default key) through
	 * RC4Wrapper.DecodeFile; null when the buffer is not in that format.
	 */
	public static byte[] decryptScriptBuffer(byte[] buffer, Context context) {
		File in = null;
		File out = null;
		try {
			in = File.createTempFile("script", ".sbin", context.getCacheDir());
			out = File.createTempFile("script", ".lua", context.getCacheDir());
			Files.write(in.toPath(), buffer);
			Files.write(out.toPath(), new byte[0]);
			if (new RC4Wrapper().DecodeFile(in.getAbsolutePath(), out.getAbsolutePath()) != 0) {
				return null;
			}
			return Files.readAllBytes(out.toPath());
		} catch (IOException e) {
			MLog.e(e);
			return null;
		} finally {
			if (in != null)
				in.delete();
			if (out != null)
				out.delete();
		}
	}
}
