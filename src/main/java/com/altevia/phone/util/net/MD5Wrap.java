/*
 * Computes MD5 digests of byte arrays or files and renders them through toHex as 32 lowercase hex
 * characters.
 */
package com.altevia.phone.util.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Wrap {
	/**
	 * The MD5 of data as lower-case hex.
	 */
	public static String getMD5(byte[] data) throws NoSuchAlgorithmException {
		return toHex(MessageDigest.getInstance("MD5").digest(data));
	}

	/**
	 * The MD5 of a file, read in chunks so that a big ROM needs no array of its size.
	 */
	public static String getMD5(File file) throws NoSuchAlgorithmException, IOException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(file)) {
			// Reads 64 KB at a time; the package tests hash a file larger than one such chunk.
			byte[] buf = new byte[64 * 1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
		}
		return toHex(md.digest());
	}

	private static String toHex(byte[] digest) {
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// b & 0xff widens the byte to an int from 0 to 255, and %02x pads it to two digits, so
			// 10 prints as "0a".
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
