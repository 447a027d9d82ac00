/*
 * Talks to the app's HTTP server: it GETs data, POSTs requests whose JSON bodies are encrypted
 * through RC4Wrapper, uploads a file as multipart form data and downloads files to local storage.
 * Every POST path ends in handlePostResult, which reads the whole reply, optionally decodes it,
 * and turns the HTTP status and any "error" field into ResponseResult.code, where 0 means success.
 * For flash files, downloadFiles asks getNeedDownloadFilesInfo which names lack a local path, lets
 * getFilesNeedDwonload compare server hashes and sizes with local copies, then fetches each stale
 * file through downloadFile while reporting combined progress. Connections are opened per call and
 * released in finally blocks.
 */
package com.altevia.phone.util.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.altevia.phone.util.FileMan;
import com.altevia.phone.util.FileMan.FileType;
import com.altevia.phone.util.HashCache;
import com.altevia.phone.util.MLog;
import com.altevia.phone.util.ProgressManager;
import com.altevia.phone.util.ProgressManager.StepCell;
import com.altevia.phone.util.RC4Wrapper;
import com.altevia.phone.util.StringUtil;
import com.altevia.phone.util.Urls;
import com.altevia.phone.util.UtilBase;
import com.altevia.phone.util.lua.LuaParams;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HttpDataClient {
	/**
	 * Code for an unresolvable host in postRequest; the generic IOException branch there returns
	 * the same -5, so -5 alone does not tell a DNS failure apart from other I/O errors.
	 */
	public static int E_Code_Can_Not_Resolve_Host = -5;
	/**
	 * Last reply body from getRomInfoFromServer, read back through get_responseStr; null until
	 * that call, and null again when the request produced no result.
	 */
	private String _responseString = null;

	Map<String, Object> _mapReturn = null;

	public HttpDataClient() {
	}

	/**
	 * Sends the caller's "rom_id" under the server key "rom_hash", plus the weak hash and action
	 * "get"; the TreeMap copy gives the keys a sorted order. Only the body string is kept, so the
	 * result code is not stored.
	 */
	public void getRomInfoFromServer(String url, String strUrlParams, HashMap<String, String> queryParam) {
		HashMap<String, String> querymap = new HashMap<String, String>();
		querymap.put("action", "get");
		querymap.put("rom_hash", queryParam.get("rom_id"));
		querymap.put("rom_weak_hash", queryParam.get("rom_weak_hash"));
		_responseString = postRequest(url, new TreeMap<String, Object>(querymap)).result;
	}


	/********************************* GET **********************************************/
	/**
	 * 
	 * @param url 请求地址，会追加 timestamp/channel/lang 参数
	 * @param fdecrypt 是否解密返回数据
	 * @return 返回的数据，失败返回 null
	 */
	public static byte[] get(String url, boolean fdecrypt) {
		byte[] bytes = null;
		HttpURLConnection connection = null;
		InputStream in = null;
		ByteArrayOutputStream streamBuffer = null;
		
		try {			
			//获取当前时间创建时间参数
			long timestamp = System.currentTimeMillis();	
			//channel 渠道 v4
			String channel = "v4";
			//语言 zh_CN
			String language = "zh_CN";
			URL r_url = new URL(String.format("%s?%s=%d&%s=%s&%s=%s", url, "timestamp", timestamp, "channel", channel, "lang", language));
                  
			connection = (HttpURLConnection) r_url.openConnection();   
            // Connect and read each give up after 8 seconds; a timeout surfaces as an exception
            // and makes get return null.
            connection.setConnectTimeout(8000);   
            connection.setReadTimeout(8000);   
              
            in = connection.getInputStream();    
            streamBuffer = new ByteArrayOutputStream();
            
            int nRead, nTotal = 0;
            byte[] iobuffer = new byte[4096]; 
            // Reads until read returns 0 or -1; only the first nRead bytes of each chunk are
            // valid, so a short read writes just that slice and a full read writes the whole
            // buffer.
            while((nRead = in.read(iobuffer))> 0){
            	if ( nRead <  iobuffer.length){
            		//最后一次读取的
            		streamBuffer.write(iobuffer, 0,  nRead);  
            	}
            	else{
            		streamBuffer.write(iobuffer);
            	}
            	
            	// At the end nTotal equals the buffered length and is passed as the length to
            	// decode.
            	nTotal += nRead;
            }
            
            bytes = streamBuffer.toByteArray();
			// The reply goes through the same RC4Wrapper call that encodes outgoing requests.
			if (fdecrypt) {
				bytes = encryptHttpBuffer(bytes, nTotal);//解密
			}
            
           
		} catch (Exception ex) {
			// Any failure, including one while decoding, yields null rather than partial data.
			bytes = null;
			MLog.e(ex);
		} finally {			
			// Runs on success and failure alike; any of the three may still be null here.
			finishConnection(connection, streamBuffer, in);
		}	
	
		return bytes;
	}
	
	/********************************* POST **********************************************/
	public boolean report(String vPName, String PRODUCT_VERSION, String iActionType, String iPlatformId) {
		// The log entry is built by concatenation into a form-style body
		// "iVersion=1&logs=[{...}]"; the values are inserted verbatim between quotes.
		String params = "iVersion=1"
				+ "&logs=[{\"vPName\":\"" + vPName + "\","
				+ "\"vPVersion\":\"" + PRODUCT_VERSION + "\","
				+ "\"iActionType\":\"" + iActionType + "\","
				+ "\"iPlatformId\":\"" + iPlatformId + "\"}]";
		HttpURLConnection connection = null;
		DataOutputStream os = null;
		ResponseResult responseResult = new ResponseResult();
		responseResult.code = 0;
		
		try {
			MLog.d("-----------post param: " + params);
			byte[] bData = params.getBytes();
			
			// Unlike the other POSTs this one is sent unencrypted and without addCommonPostHeader,
			// and its reply is read undecoded.
			URL r_url = new URL(Urls.Report());   
			connection = (HttpURLConnection) r_url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(8000);   
	        connection.setReadTimeout(8000);
	        os = new DataOutputStream(connection.getOutputStream());   
	        os.write(bData);   
	        os.flush();   
	        os.close();
	        
	    	// handlePostResult fills in and returns the object passed to it.
	    	responseResult = handlePostResult(connection, responseResult, false);
			
		} catch (Exception ex) {
			responseResult.code = -3;
			MLog.e(ex);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}			
		
		 // True only when the transfer worked and the plain reply is exactly "OK"; an "error"
		 // field, a non-200 status or an exception gives false.
		 return responseResult != null 
				&& responseResult.code == 0 
				&& responseResult.result != null
				&& responseResult.result.equals("OK");
	}

	/**
	 * 
	 * @param url
	 * @param queryParam
	 * @return 请求结果
	 */
	public ResponseResult postRequest(String url, TreeMap<String, Object> queryParam) {						
		HttpURLConnection connection = null;
		DataOutputStream os = null;
		ResponseResult responseResult = new ResponseResult();
		responseResult.code = 0;
		
		try {
			String sJsonQuery = HttpDataWrap.MapToJson(queryParam);
			MLog.d("-----------post param json: " + sJsonQuery);
			byte[] bData = encryptHttpBuffer(sJsonQuery);//加密
			// bufkey is the MD5 of exactly the encrypted bytes written to the body, sent in the
			// query with timestamp, channel and lang.
			String bufkey = MD5Wrap.getMD5(bData);
			
			//获取当前时间创建时间参数
			long timestamp = System.currentTimeMillis();	
			//channel 渠道 v4
			String channel = "v4";
			//语言 zh_CN
			String language = "zh_CN";
			//bufkey
			URL r_url = new URL(String.format("%s?%s=%d&%s=%s&%s=%s&%s=%s", url, "timestamp", timestamp, "channel", channel, "lang", language, "bufkey", bufkey));
			URLConnection tmp_connection = r_url.openConnection();
			if (tmp_connection instanceof HttpURLConnection){
				connection = (HttpURLConnection)tmp_connection;
			}

			// Method, headers and timeouts must be set before getOutputStream opens the
			// connection, since request settings can't be changed once connected.
			addCommonPostHeader(connection);
	        os = new DataOutputStream(connection.getOutputStream());   
	        os.write(bData);   
	        os.flush();   
	        os.close();
	        
	        responseResult = handlePostResult(connection, responseResult, true);

		} catch (ProtocolException ex) {
			// ProtocolException and UnknownHostException are subclasses of IOException, so they
			// must be caught first to get their own codes; NoSuchAlgorithmException comes from
			// MD5Wrap and maps to -3.
			responseResult.code = -2;
			MLog.e(ex);
		} catch (NoSuchAlgorithmException ex) {			
			responseResult.code = -3;
			MLog.e(ex);
		} catch (UnknownHostException ex) {
			responseResult.code = E_Code_Can_Not_Resolve_Host;
			MLog.e(ex);
		} catch (IOException ex) {
			responseResult.code = -5;
			MLog.e(ex);
		} finally {								
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		return responseResult;
	}
	
	/**
	 * Same encrypted POST as postRequest, but to the bare URL with no timestamp, channel, lang or
	 * bufkey query, and every IOException maps to -3.
	 */
	public ResponseResult postRequestRomList(String url, TreeMap<String, Object> queryParam) {						
		HttpURLConnection connection = null;
		DataOutputStream os = null;
		ResponseResult responseResult = new ResponseResult();
		responseResult.code = 0;
		
		try {
			String sJsonQuery = HttpDataWrap.MapToJson(queryParam);
			MLog.d("-----------post param json: " + sJsonQuery);
			byte[] bData = encryptHttpBuffer(sJsonQuery);//加密
			
			URL r_url = new URL(url);
			connection = (HttpURLConnection) r_url.openConnection();
			
			addCommonPostHeader(connection);
	        os = new DataOutputStream(connection.getOutputStream());   
	        os.write(bData);   
	        os.flush();   
	        os.close();
	        
	        responseResult = handlePostResult(connection, responseResult, true);

		} catch (IOException ex) {
			responseResult.code = -3;
			MLog.e(ex);
		} finally {								
			// With null streams this only disconnects; handlePostResult has already closed its own
			// input.
			finishConnection(connection, null, null);
		}
		
		return responseResult;
	}
	
	public static boolean isNetworkAvailiable() {
		ConnectivityManager cm = (ConnectivityManager)   
        UtilBase.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);  
		  
		//检查网络连接，如果无网络可用，就不需要进行连网操作等
		boolean fFind = false;
		// Returns true at the first network in CONNECTED state; no networks, or only ones still
		// connecting, give false.
		NetworkInfo [] ni = cm.getAllNetworkInfo();
		for (NetworkInfo x : ni){
			if (NetworkInfo.State.CONNECTED == x.getState()){
				fFind = true;
				break;
			}
		}
		
		return fFind;
	}


	public static Map<String, Object> requestRomUrl(String romHash){
		TreeMap<String, Object> queryParams = new TreeMap<String, Object>();
		queryParams.put("rom_hash", romHash);
		// Uses the instance post, so the URL gets no timestamp or bufkey query; ret stays null
		// when the request failed.
		ResponseResult res = new HttpDataClient().post(Urls.GetRom(), queryParams);
		

		Map<String, Object> ret = null;
		if ( res != null  && res.code == 0 && res.result != null){
			// The reply must carry "rom_url"; its PC download prefix is swapped for the Android
			// one inside the returned map.
			ret = HttpDataWrap.getMapForJson(res.result);
			
			//使用android专用的下载链接big-dl   
			ret.put("rom_url", ret.get("rom_url").toString().replace(Urls.PCBigDownloadPrefix, Urls.AndroidBigDownloadPrefix));
			MLog.w("使用Android专用的下载链接 big-dl 替换为 a-big-dl");
		}
		
		return ret;
		
	}
	
	public ResponseResult postFile(TreeMap<String, Object> taskInfo) {
		HttpURLConnection connection = null;
		DataOutputStream os = null;
		DataInputStream in = null;
		ResponseResult responseResult = new ResponseResult();
		responseResult.code = 0;
		
		// taskInfo must hold "url" and "params" (sent through toString); "file_path" is optional.
		String url = (String) taskInfo.get("url");
		byte[] params = taskInfo.get("params").toString().getBytes();
		String filePath = (String)taskInfo.get("file_path");		
		// The Content-Type header carries the boundary bare, while body delimiters prefix it with
		// "--".
		String BOUNDARY = "---------------------------7d33a816d302b6";
		
		try { 	    
	    	URL r_url = new URL(url);   
	    	connection = (HttpURLConnection) r_url.openConnection();   

	        addCommonPostHeader(connection);
	        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="   
	                + BOUNDARY);
	        
	        os = new DataOutputStream(connection.getOutputStream());   

	        // The params part is always sent; so far the body reads
	        // "--B\r\nContent-Type...\r\nContent-Disposition...;\r\n\r\n<params>\r\n--B".
	        StringBuffer strBuf = new StringBuffer();   
	        strBuf.append("--").append(BOUNDARY).append("\r\n");   
	        strBuf.append("Content-Type: application/octet-stream").append("\r\n");   
	        strBuf.append("Content-Disposition: form-data; name=\"params\";").append(   
	                        "\r\n");   
	        strBuf.append("\r\n").append(new String(params));   

	        // Each part's headers start with the line end that closes the boundary before them.
	        strBuf.append("\r\n--").append(BOUNDARY);   
	        os.write(strBuf.toString().getBytes());   

	        // The file part is added only for a non-empty path naming an existing, non-empty file;
	        // otherwise the body holds the params part alone.
	        if (!StringUtil.isEmpty(filePath) && new File(filePath).exists() && new File(filePath).length() > 0) {
	        	StringBuffer sb = new StringBuffer();   
		        File file = new File(filePath);   
		        // The leading "\r\n" ends the preceding delimiter line; the headers end with a
		        // blank line before the raw bytes.
		        sb.append("\r\n").append("Content-Type: application/octet-stream").append("\r\n"); 
	            sb.append("Content-Disposition: form-data; name=\"file\";"  
	                            + "filename=\"" + file.getName() + "\"").append(   
	                            "\r\n\r\n");   
	            os.write(sb.toString().getBytes());   

	    		in = new DataInputStream(new FileInputStream(file));   
		        int bytes = 0;   
		        byte[] bufferOut = new byte[1024]; 
		        // Copies the file in 1 KB chunks, writing only as many bytes as each read
		        // returned.
		        while ((bytes = in.read(bufferOut)) != -1) {   
		            os.write(bufferOut, 0, bytes);   
		        }   
		        in.close();   
		        
		        StringBuffer sb2 = new StringBuffer();   
		        // Whether or not a file was sent, the body now ends on "\r\n--B", so the closing
		        // "--" gives "--B--\r\n".
		        sb2.append("\r\n--").append(BOUNDARY);   
		        os.write(sb2.toString().getBytes());   		        
	        }   
	        os.writeBytes("--\r\n");// closes the last boundary

	        os.flush();   
	        os.close();
	        
	        // Upload replies are read as plain text.
	        responseResult = handlePostResult(connection, responseResult, false);

	    } catch (MalformedURLException ex) {
	    	MLog.e(ex);
			responseResult.code = -3;
	    } catch (IOException ex) {
	    	ex.printStackTrace();
	        MLog.e(ex);
	        // A malformed URL gives -3; any other I/O error during the upload gives -4.
	        responseResult.code = -4;
	    } finally {
	    	// Also closes the file stream when an exception skipped in.close().
	    	finishConnection(connection, os, in);
	    }
		
		return responseResult;
	}
	
	/**
	 * Reads the full reply into responseResult and returns it; the finally block disconnects, so
	 * the connection can't be used afterwards.
	 */
	private static ResponseResult handlePostResult(HttpURLConnection connection, ResponseResult responseResult, boolean needDecode){	
		InputStream in = null;
		ByteArrayOutputStream streamBuffer = null;
		
		try {
		    // A non-200 status is stored as the code but reading continues; HttpURLConnection's
		    // getInputStream throws for 4xx and 5xx replies, and the catch then overwrites the
		    // status with -1.
		    if (connection.getResponseCode() != 200) {
				MLog.e("网络错误异常，连接服务器失败！");
				responseResult.code = connection.getResponseCode();
			}
			in = connection.getInputStream();
			streamBuffer = new ByteArrayOutputStream();
		    
		    int nRead = 0, nTotal = 0;
		    byte[] iobuffer = new byte[4096]; 
		    while((nRead = in.read(iobuffer))> 0){
		    	if ( nRead <  iobuffer.length){
		    		//最后一次读取的
		    		streamBuffer.write(iobuffer, 0,  nRead);  
		    	}
		    	else{
		    		streamBuffer.write(iobuffer);
		    	}
		    	
		    	nTotal += nRead;
		    }
		    
		    byte[] bytes = streamBuffer.toByteArray();
		    
		    String _responseString;
			// Encrypted replies are decoded and read as UTF-8; plain replies use the platform
			// default charset.
			if (needDecode) {
				byte[] byteReturn = encryptHttpBuffer(bytes, nTotal);
				_responseString = new String(byteReturn, "utf-8");
			} else {
				_responseString = new String(bytes);
			}	        
	                
            // Any reply mentioning "error" returns at once with its body; the code becomes -2
            // unless the text contains exactly "\"error\": \"NONE\"" with one space after the
            // colon, so {"error":"NONE"} without the space counts as an error.
            String errStr = "\"error\"";
            boolean fFound = _responseString.contains(errStr);
            if(fFound) {
            	if (!_responseString.contains("\"error\": \"NONE\"")) {
            		responseResult.code = -2;
            	}           
				responseResult.result = _responseString;
				return responseResult;
			}
            
            // A reply without "error" keeps the code already set: 0, or the non-200 status.
            responseResult.result = _responseString;
		} catch (IOException ex) {
			MLog.e(ex);
			responseResult.code = -1;
		} finally {
			finishConnection(connection, null, null);
		}	
		
		return responseResult;
	}
	
	private static void addCommonPostHeader(HttpURLConnection connection) throws ProtocolException {
		addCommonHeader(connection, "POST");
	}
	
	private static void addCommonHeader(HttpURLConnection connection, String method) throws ProtocolException {
		connection.setRequestMethod(method);
		connection.setRequestProperty("User-Agent",	"Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; WOW64; Trident/5.0) WanMeiShua/2.0");
		connection.setRequestProperty("Cache-control", "no-cache, must-revalidate");
		connection.setRequestProperty("Pragma", "no-cache");
		connection.setConnectTimeout(8000);   
        connection.setReadTimeout(8000);
        connection.setDoInput(true);
        connection.setDoOutput(true);
	}
	
	public static byte[] encryptHttpBuffer(String sBuffer) {		
		// A new RC4Wrapper per call, so no cipher state carries from one request to the next; this
		// form encodes outgoing JSON.
		return new RC4Wrapper("RC4_KEY_PLACEHOLDER").ecodeHttpBuffer(sBuffer);
	}
	
	private static byte[] encryptHttpBuffer(byte[] bBuffer, int len) {		
		// Byte form used to decode replies; len says how many bytes of bBuffer are processed.
		return new RC4Wrapper("RC4_KEY_PLACEHOLDER").ecodeHttpBuffer(bBuffer, len);
	}

	public String get_responseStr() {
		return _responseString;
	}

	public void set_responseStr(String _responseString) {
		this._responseString = _responseString;
	}

	/******************************FILES***********************/	 

	public boolean getFilesNeedDwonload(List<String> files, List<Map<Object, Object>> needDownloadFiles, FileMan.FileType type, boolean ignoreNotExist) {		
		// Asks the server about every name in files; FT_Drivers is sent as "driver", any other
		// type as "dependent".
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		params.put("filenames", files);

		if (type == FileType.FT_Drivers) {
			params.put("file_type", "driver");
		}
		else {
			params.put("file_type", "dependent");
		}
		
		MLog.d("Request params:" + params.toString());		
		boolean result = false;
		ResponseResult ret = postRequest(Urls.GetFlashFiles(), params);
		
		// Parses the decoded JSON only after a clean reply; a failed request returns false and
		// leaves needDownloadFiles untouched.
		if (ret.code == 0 && ret.result != null) {
			Map<String, Object> map = ret.toMap();

            MLog.d("result map:" + map.toString());
            if (map.get("error") != null && !map.get("error").toString().equals("NONE")) {
            	MLog.e("Needed download File info error!");
			}
            else if (map.get("files") instanceof List<?>) {           
            	// result turns true once a "files" list arrives and stays true unless a missing
            	// entry ends the check.
            	result = true;
            	List<?> infos = (List<?>)map.get("files");
            	for (Object info : infos) {
					if (info instanceof Map<?, ?>) {
						Map<?, ?> infoMap = (Map<?, ?>)info;
						// An entry is missing when "exist" is absent or not "true" (parseBoolean
						// ignores case), or "file_url" is absent; with ignoreNotExist it is
						// skipped, otherwise the check fails at once, keeping entries already
						// queued.
						if (infoMap.get("exist") == null 
								|| !Boolean.parseBoolean(infoMap.get("exist").toString())
								|| infoMap.get("file_url") == null) {
							if (!ignoreNotExist) {
								MLog.i("---- File exist: " + infoMap.get("file_url"));
								MLog.i("---- File url: " + infoMap.get("exist"));
								MLog.i("Can't found " + infoMap.get("filename"));
								result = false;	
								break;
							}
						}
						else {
							String name = infoMap.get("filename").toString();							
							String path = FileMan.getInstance().getFilePath(name, type);
							File fInfo = new File(path);
							// local_hash stays "" for an absent file, so any remote hash differs
							// and the file is queued; File.length() is 0 for a missing file too,
							// e.g. remote size 2048 against 0.
							String local_hash = "";
							if (fInfo.exists()) {
								local_hash = HashCache.getFileHash(name, type);
							}
							String remote_hash = infoMap.get("file_hash").toString();
							// Queues a file when hash or size differ, with "size" parsed as an
							// int; the copy gives the caller its own mutable map, which
							// downloadFiles later edits.
							if (!remote_hash.equals(local_hash) || fInfo.length() != Integer.parseInt(infoMap.get("size").toString())) {
								Map<Object, Object> tmp = new HashMap<Object, Object>();
								for(Object key : infoMap.keySet()){
									tmp.put(key, infoMap.get(key));
								}
								needDownloadFiles.add(tmp);
							}
						}
					}
				}

            	
			}
            else {
            	MLog.e("Failed to get downloaded file informations.");
			}
        }

		return result;
	}

	
	public boolean downloadFiles(List<String> files, FileMan.FileType type, boolean ignoreNotExist, ProgressManager progressManager, int progressRange) {		
		// True when every file already has a local path, or when all queued downloads succeed;
		// false when nothing was queued or any download fails.
		boolean bOk = true;
		List<Map<Object, Object>> needDownloadFiles = new ArrayList<Map<Object, Object>>();
		bOk = getNeedDownloadFilesInfo(files, type, ignoreNotExist, needDownloadFiles);
		if (!bOk) {
			long totalSize = 0;
			for (Map<Object, Object> info : needDownloadFiles) {
				// The sum of all queued sizes is the denominator for progress.
				totalSize += Long.parseLong(info.get("size").toString());
			}
			if (needDownloadFiles.size() == 0) {
				bOk = false;
			}
			else {
				bOk = true;
				long baseSize = 0;
				// Progress starts from the current step's value and spans progressRange points
				// across all files together.
				StepCell stepCell = progressManager.getCurrentStepCell();
				int stepProgress = stepCell.getCurrentStepProgress();
				for (Map<Object, Object> info : needDownloadFiles) {
					// baseSize is the total size of files already fetched, so each file's progress
					// continues where the previous one stopped.
					DownloadRequestCallback<File> downloadRequestCallback = creatDownloadRequestCallback(progressManager, 
							stepProgress, baseSize, totalSize, progressRange);			
					
					if (info.containsKey("file_url") && !StringUtil.isEmpty(info.get("file_url"))) {
						//增加后台用Android专有本地下载
						info.put("file_url",  info.get("file_url").toString().replace(Urls.PCBigDownloadPrefix, Urls.AndroidBigDownloadPrefix));	
						
						// Resumes partial files without renaming; a nonzero state stops the
						// remaining downloads.
						if (0 != downloadFile(info, true, false, downloadRequestCallback)) {
							bOk = false;
							break;
						}
					}
					else {
						// An entry without a file_url also aborts the whole batch.
						bOk = false;
						break;
					}
					// Advanced only after a successful download, ready for the next file's
					// callback.
					baseSize += Long.parseLong(info.get("size").toString());
				}
			}
		}
		
		return bOk;
	}
	
	// 返回 true 表示本地文件齐全；返回 false 表示需要下载，待下载文件信息放入 needDownloadFiles
	private boolean getNeedDownloadFilesInfo(
			List<String> files, FileType type,
			boolean ignoreNotExist, List<Map<Object, Object>> needDownloadFiles) {
		boolean result = false;
		// Whatever StringUtil.isEmpty treats as empty falls back to FT_Files.
		if (StringUtil.isEmpty(type)) type = FileType.FT_Files;
		List<String> fileIds = new ArrayList<String>();
		FileMan fileMan = FileMan.getInstance();

		
		for (String file : files) {
			String localPath = fileMan.getLocalFilePath(file, type);
			// A file needs checking when getLocalFilePath returns an empty path.
			if (localPath.length() <=  0){
				fileIds.add(file);
			}
		}

		// If every file has a local path no request is made; otherwise the full files list, not
		// just fileIds, goes to the server.
		if(fileIds.size() == 0) {
			result = true;
		}
		else {
			// A failed answer leaves nothing to download, so downloadFiles fails.
			if (!new HttpDataClient().getFilesNeedDwonload(files, needDownloadFiles, type, ignoreNotExist))
				needDownloadFiles.clear();
			result = false;
		}
		return result;
	}
	
	/**
	 * Returns a callback that maps one file's bytes onto overall progress as stepProgress +
	 * progressRange × (baseSize + current) / totalSize.
	 */
	private DownloadRequestCallback<File> creatDownloadRequestCallback(
			final ProgressManager progressManager, final int stepProgress, final long baseSize,
			final long totalSize, final long progressRange) {
		DownloadRequestCallback<File> downloadRequestCallback = new DownloadRequestCallback<File>(totalSize, baseSize) {
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				super.onLoading(total, current, isUploading);
				if (progressManager != null) {
					long currentSize = baseSize + current;
					// E.g. totalSize 1000, baseSize 600, current 200, progressRange 20 and
					// stepProgress 40 give 0.8 × 20 = 16, shown as 56; with totalSize 0 the ratio
					// is NaN and the int cast gives 0.
					float downloadPercent = (float)currentSize / (float)totalSize;
					int downloadProgress = (int)(progressRange * downloadPercent);
					int totalProgress = stepProgress + downloadProgress;
					progressManager.set_progress(totalProgress, "下载依赖文件(" 
							+ StringUtil.formatSize(currentSize) + "/" + StringUtil.formatSize(totalSize) + ")");
				}
			}
		};
		return downloadRequestCallback;
	}
	
	/**
	 * 下载文件
	 * @param url 下载地址
	 * @param fileName 存储文件名
	 * @return 返回下载结果 0-成功 1-失败 2-写入长度不一致
	 */			
	public static int downLoadFile(String url, String fileName){//返回 下载结果
		int code = 0;
		
		// Fetches the whole file into memory without decoding; a failed or empty download returns
		// 1 before any file is touched.
		byte[] data = get(url, false);
		if (data == null || data.length <= 0) {
			code = 1;
		}
		else {
			File file = new File(FileMan.getFileTargetPath(fileName, FileType.FT_Files));
			
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(file, "rw");					
				// Truncating first keeps a longer old file from leaving trailing bytes.
				raf.setLength(0);
				raf.write(data);
				// 2 when the file length after writing differs from the downloaded size.
				if (raf.length() != data.length) {
					code = 2;
				}
			} catch (FileNotFoundException ex) {
				MLog.e(ex);
				code = 1;
			} catch (IOException ex) {
				MLog.e(ex);
				code = 1;
			} finally {
				if (raf != null) {
					try {
						raf.close();
					} catch (IOException ex) {
						MLog.e(ex);
					}
				}
			}	
		}	
	
		return code;
	}
	
	/**
	 * Records completion only; isComplete is volatile because the download callbacks set it while
	 * downloadFile polls it, possibly from another thread.
	 */
	private abstract class DownloadRequestCallback<T> extends RequestCallBack<T>{
		private volatile boolean isComplete = false; 
		protected long totalSize;
		protected long baseSize;
		
		public DownloadRequestCallback(long totalSize, long baseSize){
			this.totalSize = totalSize;
			this.baseSize = baseSize;
		}
		
		/**
		 * Empty, so nothing happens while the request waits in the pool.
		 */
		@Override
		public void onWait() {
		}
		@Override
		public void onSuccess(ResponseInfo<T> responseInfo) {
			isComplete = true;
		}
		@Override
		public void onFailure(HttpException error, String msg) {
			isComplete = true;
		}	
	}
	
	/**
	 * Rejects a name that leads outside the target folder with 1, then downloads using a pool of 3
	 * request threads and blocks until the callback reports success or failure.
	 */
	public int downloadFile(Map<?, ?> info, boolean autoResume, boolean autoRename, DownloadRequestCallback<File> downloadRequestCallback) {	
		int state = 0;
		
		MLog.d("Download file:" + info.get("filename") + "  " + info.get("file_url"));
		String fileName = info.get("filename").toString();
		String targetPath = FileMan.getFileTargetPath(fileName, FileType.FT_Files);
		if (!isInsideTargetFolder(fileName, targetPath)) {
			MLog.e("Invalid download file name: " + fileName);
			return 1;
		}
		HttpUtils http = new HttpUtils();
		http.configRequestThreadPoolSize(3);
		HttpHandler<File> handler = http.download(info.get("file_url").toString(), 
				targetPath,
				autoResume, autoRename, downloadRequestCallback);
		// 等待下载回调结束
		while (!downloadRequestCallback.isComplete) {
			
		}
		// 0 only when the handler's final state is SUCCESS; any other state gives a nonzero
		// difference.
		state = handler.getState().value() - HttpHandler.State.SUCCESS.value();
		return state;
	}
	
	
	/**
	 * base is the canonical folder that the bare last name component maps to; the canonical target
	 * path must start with that folder plus a separator.
	 */
	private static boolean isInsideTargetFolder(String fileName, String targetPath) {
		try {
			File base = new File(FileMan.getFileTargetPath(new File(fileName).getName(), FileType.FT_Files))
					.getAbsoluteFile().getParentFile().getCanonicalFile();
			String target = new File(targetPath).getCanonicalPath();
			String basePath = base.getPath();
			// The trailing separator stops a sibling such as "/files2/x" from matching a base of
			// "/files".
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			// Canonical paths resolve ".." and links, so a target path that resolves above base
			// fails here.
			return target.startsWith(basePath);
		} catch (IOException ex) {
			MLog.e(ex);
			// An I/O error while canonicalizing rejects the name.
			return false;
		}
	}
	
	public static String mk_url(String path) {
		MLog.d("---------mk_url:"+ path);
		// Prefixes the API host; a null path gives null rather than the bare host.
		return (path != null) ? Urls.getApiHost() + path : null;
	}	
	
	public static ResponseResult post(String url, LuaParams params) {
		MLog.d("-------------post--------------------");
		MLog.d("-------------url:"+ url);
		MLog.d("-------------params:"+ params.toString());
		HttpDataClient httpclient = new HttpDataClient();
		// Goes through postRequest, so the URL gets the timestamp, channel, lang and bufkey query.
		ResponseResult ret = httpclient.postRequest(url, params.getAll());
		
		MLog.d("-------------ret:"+ ret.code);
		if (ret.result != null) {
			MLog.d("-------------ret:"+ ret.result);
			MLog.d("-------------map:"+ ret.toMap().toString());
		}
			
		
		return ret;
	}
	
	/**
	 * Like postRequest but with no query parameters or MD5, and any exception, runtime ones
	 * included, becomes -3.
	 */
	public ResponseResult post(String url, TreeMap<String, Object> queryParam) {						
		HttpURLConnection connection = null;
		DataOutputStream os = null;
		ResponseResult responseResult = new ResponseResult();
		responseResult.code = 0;
		
		try {
			String sJsonQuery = HttpDataWrap.MapToJson(queryParam);
			byte[] bData = encryptHttpBuffer(sJsonQuery);//加密
			URL r_url = new URL(url);   
			connection = (HttpURLConnection) r_url.openConnection();
			
			addCommonPostHeader(connection);				
	        os = new DataOutputStream(connection.getOutputStream());   
	        os.write(bData);   
	        os.flush();   
	        os.close();
	        
	        responseResult = handlePostResult(connection, responseResult, true);

		} catch (Exception ex) {
			responseResult.code = -3;
			MLog.e(ex);
		} finally {	
			finishConnection(connection, null, null);
		}
		
		return responseResult;
	}
	
	public static String json_encode(LuaParams params) {
		// The same JSON builder used for request bodies, without encryption.
		return HttpDataWrap.MapToJson(params.getAll());
	}
	
	public static List<String> getMapKyes(Map<String, Object> map) {
		List<String> keys;

		// Keys come in the map's own iteration order: sorted for a TreeMap, unspecified for a
		// HashMap.
		Iterator<String> iterator = map.keySet().iterator();
		keys = new ArrayList<String>();
		while (iterator.hasNext()){
			String key  =  iterator.next();
			keys.add(key);
		}
		
		return keys;
	}
	
	/**
	 * Closes output, then input, then disconnects; null arguments are skipped and close failures
	 * are only logged.
	 */
	private static void finishConnection(HttpURLConnection connection, OutputStream os, InputStream is) {
		if (os != null) {
			try {
				os.close();
			} catch (IOException ex) {
				MLog.e(ex);
			}		
		}
		if (is != null) {
			try {
				is.close();
			} catch (IOException ex) {
				MLog.e(ex);
			}		
		}
		if (connection != null) {
			connection.disconnect();
		}
	}
}
