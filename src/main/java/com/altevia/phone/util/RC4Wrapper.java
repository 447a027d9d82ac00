/*
 * Applies the RC4 stream cipher with one of two built-in keys: a file key, replaceable through the
 * constructor, and a key for HTTP buffers. DecodeFile checks a four-byte header, decrypts the rest
 * and appends it to the destination file. The buffer methods run in memory, and encrypting and
 * decrypting are the same operation. Every public method builds a new state with rc4_init, because
 * the byte-array rc4_crypt swaps entries of the state array it is given.
 */
package com.altevia.phone.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RC4Wrapper {
	private String key = "RC4_FILE_KEY_PLACEHOLDER";  //默认的rc4加密key值，解密时用
	private String httpKey = "RC4_HTTP_KEY_PLACEHOLDER";
	private String TAG = "RC4";
	public RC4Wrapper(){
		
	}
	public RC4Wrapper(String keystr){
		this();
		key = keystr;
	}
//解密文件并追加写入目标文件
	public int DecodeFile(String spf, String dpf) {
		// Returns 0 on success and -2 when the first four bytes are not the expected header. Any
		// I/O failure, including a file shorter than four bytes, returns -3. The output opens in
		// append mode, so decoding twice into the same dpf repeats the content.
		Log.d(TAG, "Decode file:" + spf +" to:"+ dpf);
		File fs = new File(spf);
		int ret = 0;
		int iLen = (int) fs.length();
		try {
			Log.d(TAG, "以字节为单位读取文件内容，一次读一个字节：");
			// 一次读多个字节：
			InputStream in = new FileInputStream(fs);
			// read返回读取的字节数，当读到文件结束时返回-1
			byte[] bTmp = new byte[4];
			if (in.read(bTmp) != 4) {
				in.close();
				throw new FileNotFoundException();// 读取失败也是读不到文件的一种情况！
			}
			if (bTmp[0] != 'W' || bTmp[1] != 'M' || bTmp[2] != 'S' || bTmp[3] != '!') {
				Log.e(TAG, "It's not our apk!");
				in.close();
				return -2;// 没有文件头
			}
			// The payload size is the file length minus the four header bytes.
			byte[] bContent = new byte[iLen - 4];
			in.read(bContent);
			in.close();
		

			byte[] state = rc4_init(key);
			
			byte[] DataRc4Desc = rc4_crypt(state, bContent, iLen - 4);

			FileOutputStream fos=new FileOutputStream(dpf,true); 
			fos.write(DataRc4Desc);
			Log.i(TAG, "--------- decoded");
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			ret = -3;
		}

		return ret;
	}
	
	public byte [] DecodeHttpBuffer(byte[] spf, int len){
		byte[] state = rc4_init(httpKey);
		return rc4_crypt(state, spf, len);
	}
	public byte []ecodeHttpBuffer(String spf){
		byte[] state = rc4_init(httpKey);
		return rc4_crypt(state, spf, spf.length());
	}
	public byte []ecodeHttpBuffer(byte[] spf,int iLen){
		byte[] state = rc4_init(httpKey);
		return rc4_crypt(state, spf,iLen);
	}
	/**
	 * RC4 key schedule: S starts as 0..255 and is permuted by the key bytes repeated cyclically.
	 */
	public byte[] rc4_init(String k){

		byte[] K = new byte[256];
		byte[] S = new byte[256];     // real S.
		byte temp;           // swap
		int i, j;
		byte[] Key = k.getBytes();  // our secret key!

		for (i = 0; i < 256; i++) { // fill with the number
			S[i] = (byte) i; // fill it with the count
			K[i] = Key[i % k.length()]; // fill
		}

		for (i = 0, j = 0; i < 256; i++) {
			// generate S-Table
			j = ((S[i]) + j + (K[i])) % 256 & 0xff;

			temp = S[i];
			S[i] = S[j];
			S[j] = temp;
		}
		return S;

	}
	
	/**
	 * Works on copies of the string's bytes and of the state, so the caller's state is left
	 * unchanged. The loop covers every byte of in.getBytes().
	 */
	protected byte[] rc4_crypt(byte[] s, String in, int iLen){
		int x, y, j;
		byte[] DataRc4 = in.getBytes();
		int iLenIn = DataRc4.length;
		byte[] Key = new byte[s.length];
		for(int i=0; i<s.length; i++) Key[i] = s[i];
		// do crypt
		for (x = 0, y = 0, j = 0; x < iLenIn; x++) {
			y = (y + 1) % 256 & 0xff;
			j = (Key[y] + j) % 256 & 0xff;
			//NewKey
			byte temp = Key[y];
			Key[y] = Key[j];
			Key[j] = temp;
			
			int t = (Key[y] + Key[j]) % 256 & 0xff;

			// because xor is a binary operation
			// data type is byte
			byte xorIndex = Key[t];
			DataRc4[x] = (byte) (DataRc4[x] ^ xorIndex);

		}
		return DataRc4;
	}
	
	/**
	 * Copies the first iLen bytes of in, so iLen must not exceed in.length. s is permuted in place
	 * and cannot be reused for another buffer.
	 */
	protected byte[] rc4_crypt(byte[] s, byte[] in, int iLen){
		int x, y, j;
		byte[] DataRc4 = new byte[iLen];
		for(int i=0; i<iLen; i++) DataRc4[i]= in[i];
		// do crypt
		for (x = 0, y = 0, j = 0; x < iLen; x++) {
			y = (y + 1) % 256 & 0xff;
			j = (s[y] + j) % 256 & 0xff;
			//NewKey
			byte temp = s[y];
			s[y] = s[j];
			s[j] = temp;
			
			int t = (s[y] + s[j]) % 256 & 0xff;

			// because xor is a binary operation
			// data type is byte
			byte xorIndex = s[t];
			DataRc4[x] = (byte) (DataRc4[x] ^ xorIndex);

		}
		return DataRc4;
	}
	
}
