/*
 * Loads Lua script bytes by trying, in order, bundled assets (plain .lua, then encrypted .sbin), a
 * local file found by FileMan, an in-memory map of earlier downloads, and finally a network
 * download. Encrypted sources go through EncryptUtils.decryptScriptBuffer before being returned,
 * while the map keeps downloads still encrypted, keyed by name with a .sbin suffix. getScript
 * resets mLastError on entry and sets it on server or download failures, so getLastError should be
 * read right after a call that returned null. All callers share one instance obtained through
 * instance().
 */
package com.altevia.phone.util.lua;

import android.content.Context;

import com.altevia.phone.util.EncryptUtils;
import com.altevia.phone.util.ErrDef;
import com.altevia.phone.util.FileMan;
import com.altevia.phone.util.MLog;
import com.altevia.phone.util.StringUtil;
import com.altevia.phone.util.Urls;
import com.altevia.phone.util.UtilBase;
import com.altevia.phone.util.net.HttpDataClient;
import com.altevia.phone.util.net.ResponseResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ScriptCache {

	public static final String ENCODING = "UTF-8";
	public static final String SCRIPTS_FOLDER = "scripts/";

    private static String LUA_SUFFIX = ".lua";
    private static String SBIN_SUFFIX = ".sbin";

    /**
     * Overwritten only on server or download failures; a null result from the asset or local-file
     * steps leaves it at NoError.
     */
    private ErrDef.ErrorCode mLastError;
    public static ScriptCache scriptCache = null;

    /**
     * Creates the shared instance on the first call; the context argument is not used.
     */
    public static ScriptCache instance(Context context) {
        if (scriptCache == null) {
            scriptCache = new ScriptCache();

        }

        return scriptCache;
    }

    /**
     * Cache of the Script file, save all loaded script file here.
     */
    private Map<String, byte[]> mScriptCache = new HashMap<String, byte[]>();

    /**
     * get script from cached folder, local file, net.
     * @param scriptFile
     * @param url 此url不空时，就从此url获得，适用于自定义用户加的；空时，就从服务器获取。
     * @return
     */
    public byte[] getScript(String scriptFile, String url) {
        // Reset so a failure from a previous call is not reported for this one.
        mLastError = ErrDef.ErrorCode.NoError;
        byte[] ret = getScriptFromAssets(scriptFile);
        if (ret != null && ret.length > 0)
            return ret;

        // check local file
        String filename = FileMan.getInstance().searchScript(scriptFile, "");
        // An empty path means no local file; once a file is found the method returns here even if
        // reading fails, so the cache and network are skipped.
        if (filename.length() > 0) {
            File file;
            try {
                file = new File(filename);
                RandomAccessFile accessFile = new RandomAccessFile(file, "r");
                if (file.canRead()) {
                    // The whole file is read into one buffer sized from its length, and only names
                    // ending in .sbin are decrypted.
                    byte[] buf = new byte[(int) accessFile.length()];
                    accessFile.read(buf);
                    accessFile.close();
                    if (filename.endsWith(".sbin"))
                        buf = EncryptUtils.decryptScriptBuffer(buf, UtilBase.getContext());
                    return buf;
                }
            } catch (FileNotFoundException e) {
                MLog.e(e);
            } catch (IOException e) {
                MLog.e(e);
            }
            return ret;
        }

        // check cache
        String cacheId = scriptFile;
        if (!scriptFile.endsWith(".sbin"))
            cacheId += ".sbin";
        // Entries are stored encrypted, so every cache hit is decrypted again.
        if (!mScriptCache.isEmpty() && mScriptCache.keySet().contains(cacheId)) {
            // the script should be decrypted from the binary sbin file.
            ret = mScriptCache.get(cacheId);
            return EncryptUtils.decryptScriptBuffer(ret, UtilBase.getContext());
        }

        // check net download a load
        String scriptUrl = url;
        // Without a caller-supplied url, the server is first asked for a download link; a given
        // url skips this request.
        if(StringUtil.isEmpty(scriptUrl)) {
            // download script from the server.
            // first, get the download link of lua
            TreeMap<String, Object> params = new TreeMap<String, Object>();
            params.put("script_name", cacheId);
            params.put("client", "android");
            HttpDataClient dataClient = new HttpDataClient();
            ResponseResult result = dataClient.postRequest(Urls.findScript(), params);
            Map<String,Object> srvRet = result.toMap();
            // Codes of 100 or above count as server errors and other non-zero codes as no network;
            // only 0 goes on.
            if (result.code >= 100) {
                mLastError = ErrDef.ErrorCode.ServerError;
                return ret;
            } else if(result.code != 0) {
                mLastError = ErrDef.ErrorCode.NoNetWork;
                return ret;
            }
            else {
                // download success
                scriptUrl = StringUtil.getDefaultEmpty(srvRet, "script_url");
                // The link is used only when the reply's error field is "NONE" and script_url is
                // non-empty.
                if (StringUtil.getDefaultEmpty(srvRet, "error").equals("NONE") && scriptUrl.length() > 0) {
                } else {
                    mLastError = ErrDef.ErrorCode.ServerError;
                    return ret;
                }
            }
        }
            // next, get the content of the lua
        byte[] content = HttpDataClient.get(scriptUrl, false);
        // An empty or missing download returns null with ServerError and is not cached.
        if (content == null || content.length <= 0)
        {
            mLastError = ErrDef.ErrorCode.ServerError;
            return null;
        }
        if (content != null && content.length > 0) {
            // cache script and decrypt
            mScriptCache.put(cacheId, content);
            byte[] script = EncryptUtils.decryptScriptBuffer(content, UtilBase.getContext());
            MLog.i("解密后");
            MLog.i(new String(script));
            return script;
        } else {
            mLastError = ErrDef.ErrorCode.ServerError;
        }

        return ret;
    }

    /**
     * load the script form assets.
     * @param scriptFile
     * @return
     */
    public byte[] getScriptFromAssets(String scriptFile) {
        String script_name = scriptFile;
        // The extension is stripped only when a dot appears after the first character; e.g.
        // "menu.sbin" becomes "menu", so scripts/menu.lua is tried and then scripts/menu.sbin.
        if (script_name.lastIndexOf(".") > 0)
            script_name = script_name.substring(0, script_name.lastIndexOf("."));
        // first try to load the plain txt file
        byte[] ret = FileMan.readBytesFromAssets(SCRIPTS_FOLDER + script_name + LUA_SUFFIX, ENCODING);
        if (ret == null || ret.length == 0) {
            // try to load a binary file and crypt.
            ret = FileMan.readBytesFromAssets(SCRIPTS_FOLDER + script_name + SBIN_SUFFIX, ENCODING);
            if (ret != null && ret.length != 0) {
                // decrypt
                ret = EncryptUtils.decryptScriptBuffer(ret, UtilBase.getContext());
            } else {
                // finally return null
                ret = null;
            }
        }
        // Null when neither asset exists or both are empty.
        return ret;
    }

    /**
     * Reports the outcome of the most recent getScript call.
     */
    public ErrDef.ErrorCode getLastError() {
        return mLastError;
    }
}
