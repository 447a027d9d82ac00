package com.altevia.phone.util.net;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Wrap {
	/**
	 * The MD5 of data as lower-case hex.
	 */
	public static String getMD5(byte[] data) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(data);
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
