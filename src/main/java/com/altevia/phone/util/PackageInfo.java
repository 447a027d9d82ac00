/*
 * Identifies a firmware package file and collects its ROM metadata into one shared map. open()
 * records the path, the password and a hash, and resets the map. findPackage() then calls
 * findRomFile, which probes the archive type, lists its entries and classifies them with
 * getPackageType. When the outer archive is not recognized, findRomFile extracts it and recurses
 * into the extracted files. For recovery ZIPs with a system payload and for SZB packages, a
 * build.prop is extracted and its properties are merged into mRomInfos. Failures are stored in
 * mLastErr rather than thrown, so callers read getLastError after a false return.
 */
package com.altevia.phone.util;

import android.content.Context;

import com.altevia.phone.util.ErrDef.ErrorCode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class PackageInfo implements UnPack.UnpackMsgCB {


	/**
	 * Of these kinds, only PT_Unknow, PT_Recovery and PT_SZB are ever produced, because
	 * getPackageType returns nothing else.
	 */
	public enum PackageType{
		PT_Unknow(0),
		PT_Recovery(1),
		PT_Odin_Multi(2),
		PT_Odin_Single(3),
		PT_HTC_RUU(4),
		PT_IMG(5),
		PT_IMGS(6),
		PT_TGZ(7),
		PT_FTF(8),
		PT_FASTBOOT_LINE(9),
		PT_SZB(10),
		PT_HWAPP(11);
		
		int value;
		PackageType(int value){
			this.value = value;
		}
	}
	/**
	 * Keys into mRomInfos. KEY_PACKAGE_TYPE receives "card_flash" or "szb_flash",
	 * KEY_PACKAGE_TYPE2 receives "system" or "other", and KEY_PACKAGE_FILES receives a map from
	 * image type to extraction directory.
	 */
	public static final String KEY_PACKAGE_TYPE		= "package_type";
	public static final String KEY_PACKAGE_TYPE2	= "package_type2";
	public static final String KEY_PACKAGE_PATH		= "package_path";
	public static final String KEY_DEVICE_ID		= "device_id";
	public static final String KEY_ROM_ID			= "rom_id";
	public static final String KEY_PACKAGE_NAME		= "package_name";
	public static final String KEY_PACKAGE_FILES	= "package_files";
	
	public String			mFilePath;				//压缩文件路径，可能是解压临时出来的，也有可能就是包本身在
	public String			mOrigFilePath;			//压缩文件原始路径
	public String			mPackagePath;			//需要刷入的包文件的路径，或者是地址
	public PackageType		mPackageType;
	public ErrorCode		mLastErr;
	public Context			context;
	private String			TAG = Settings.TAG;
	/**
	 * Cleared by open and replaced wholesale by setRomInfo; getRomInfo hands out this same map
	 * object.
	 */
	public Map<String, Object> mRomInfos = new HashMap<String,Object>();
	public String			mHashStr;
	public String			mPassword;
	public boolean			mIsReadInfo;          //是否需要从压缩包内读取信息
	public boolean			mInfoUpdated;
	
	/**
	 * 
	 * package_type
	 *     card_flash      卡刷包
	 *     szb_flash       szb包
	 * @param context
	 */
	public PackageInfo(Context context){
		this.context = context;
		mLastErr = ErrorCode.NoError; 
		mPackageType = PackageType.PT_Unknow;
	}
	
	/**
	 * A ZIP counts as a recovery package only when it has the updater-script entry. It is labelled
	 * system when it has more than 80 .so entries or any system.img entry: 81 .so files give
	 * system, while 80 with no image give other. fullPackageFile is not consulted.
	 */
	public PackageType getPackageType(String format,List<String>packageFileList,File fullPackageFile){
		PackageType pt = PackageType.PT_Unknow;
		if(format == "ZIP"){
			String find = "META-INF/com/google/android/updater-script";
			if(packageFileList.contains(find)){
				int soFilesCount = calcFileCounts(packageFileList,"*.so");
				if (soFilesCount > 80){
					mRomInfos.put(KEY_PACKAGE_TYPE2, "system");
				}else{
					mRomInfos.put(KEY_PACKAGE_TYPE2, "other");
				}
				// This check runs after the .so count, so a system.img entry overrides an "other"
				// label.
				if(calcFileCounts(packageFileList, "system.img") > 0){
					mRomInfos.put(KEY_PACKAGE_TYPE2, "system");
				}
				pt    = PackageType.PT_Recovery;
			}
		}else if(format == "SZB"){
			pt = PackageType.PT_SZB;
		}
		return pt;
	}
	
	/**
	 * Counts the list entries that StringUtil.wildcardMatch accepts for pattern; an empty list
	 * gives 0.
	 */
	public int calcFileCounts(List<String> fileList,String pattern){
		int count = 0;
		for (String filePath : fileList){
			if(StringUtil.wildcardMatch(pattern, filePath)){
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Must run before findPackage. It sets both path fields to the given path and leaves the map
	 * holding only the rom id. It returns false when neither the caller nor HashCache supplies a
	 * non-empty hash, but the fields are still set.
	 */
	public boolean open(String path,String computedHash,String password){
		mFilePath = path;
		mOrigFilePath = path;
		mPassword = password;
		mHashStr = computedHash;
		if((mHashStr == null)||(mHashStr.length() == 0)){
			mHashStr = HashCache.getRomHash(path, context);
		}
		MLog.w(TAG, "RomId:"+mHashStr);
		mRomInfos.clear();
		mRomInfos.put(KEY_ROM_ID, mHashStr);
		return (mHashStr!=null)&&(mHashStr.length()!=0);
	}
	
	public void setRomInfo(Map<String, Object> _map){
		mRomInfos = _map;
	}
	/**
	 * Empty arguments make findRomFile start from mFilePath and use a new temp dir for nested
	 * extraction. On success the package path, the original file name and the rom id are written
	 * even when SZB indexing fails and ret turns false.
	 */
	public boolean findPackage(boolean isReadInfo){
		boolean ret = true;
		
		mIsReadInfo = isReadInfo;
		mInfoUpdated = false;
		if(!findRomFile("","")){
			ret = false;
		}else{
			switch (mPackageType) {
			case PT_Recovery:
				// getPackageType stores KEY_PACKAGE_TYPE2 for every PT_Recovery result, so get()
				// finds a value here. The properties are read only for system-labelled packages.
				if(isReadInfo&&mRomInfos.get(KEY_PACKAGE_TYPE2).toString().equals("system")){
					readRecoveryPkgInfo();
				}
				mRomInfos.put(KEY_PACKAGE_TYPE,"card_flash");
			break;
			case PT_SZB:
				mRomInfos.put(KEY_PACKAGE_TYPE,"szb_flash");
				ret = indexSZBPkg();
			break;
			default:
			break;
			}
			mRomInfos.put(KEY_PACKAGE_PATH,mPackagePath);
			File file = new File(mOrigFilePath);
			mRomInfos.put(KEY_PACKAGE_NAME,file.getName());
			mRomInfos.put(KEY_ROM_ID,mHashStr);
		}
		return ret;
		
	}

	/**
	 * Extracts the whole SZB into a new large temp dir and types each extracted name through
	 * SZBTool's image map, falling back to the name itself. The system image is parsed for
	 * build.prop only when info was requested or no device id is known yet. Every entry of
	 * KEY_PACKAGE_FILES points at the same extraction directory.
	 */
	@SuppressWarnings("unchecked")
	public boolean indexSZBPkg(){
		File tmpDir = FileMan.newLargeTmpDir();
		String tmpDirname = tmpDir.getAbsolutePath();
		
		List<String> files = UnPack.new_unpack(context, null).easyExtract2(mPackagePath, tmpDirname, "", "", this);
		// An empty extraction list is treated as an extraction failure.
		if(files.isEmpty()){
			mLastErr = ErrorCode.ExtractError;
			return false;
		}
		
		Map<String,String> imgs = new SZBTool(context).getImageInfo(mPackagePath);
		boolean hasSystem = imgs.values().contains("system");
		mRomInfos.put(KEY_PACKAGE_TYPE2, hasSystem?"system":"other");
		Map<String,Object> packageFiles = new HashMap<String,Object>();
		for (String file : files) {
			String type;
			if(imgs.get(file)==null){
				type = file;
			}else{
				type = imgs.get(file);
			}
			
			if(type.equals("system")){
				if(mIsReadInfo || StringUtil.isEmpty(mRomInfos.get(KEY_DEVICE_ID))){
					if(readRomInfo(tmpDirname+"/"+file,"build.prop",mRomInfos)){
						mInfoUpdated = true;
					}
				}
			}
			packageFiles.put(type, tmpDir.getAbsolutePath());
		}
		mRomInfos.put(KEY_PACKAGE_FILES, packageFiles);
		return true;
	}
	
	//将FOTA包中需要读取的文件只解压缩该文件，然后读取其内部的设备信息
	public void readRecoveryPkgInfo() {
		// Search order for the properties file: an exact system/build.prop entry wins. Next comes
		// a single entry ending in build.prop. Last comes a single system.img, which is extracted
		// alone so system/build.prop can be read from inside it. Two or more matches for a pattern
		// skip that case.
		String findedPropertysFile = null;
		List<String> fl = new UtilsZip(context).listAll(mPackagePath);
		String findPath = mPackagePath;
		// Fallback listing through java.util.zip when UtilsZip returns null. If ZipFile cannot
		// open the file, fl stays null and nothing is read.
		if(fl == null){
			ZipFile zipfile = null;
			try {
				zipfile = new ZipFile(new File(mPackagePath));
				fl = new ArrayList<>();
				Enumeration<? extends ZipEntry> entry = zipfile.entries();
				while(entry.hasMoreElements()){
					ZipEntry en = entry.nextElement();
					fl.add(en.getName());
				}
			} catch ( ZipException e) {
				MLog.e(e);
			}catch (IOException e) {
				MLog.e(e);
			}finally{
				if(zipfile != null){
					try {
						zipfile.close();
					} catch (IOException e) {
						MLog.e(e);
					}
				}
			}
			
		}
		
		if(fl!=null){
			boolean ret = false;
			if(fl.contains("system/build.prop")){
				findedPropertysFile = "system/build.prop";
			}else if(calcFileCounts(fl, "*build.prop") ==1){//拥有build.prop文件
				findedPropertysFile  = findFileInList(fl, "*build.prop");
			}else if(calcFileCounts(fl, "*system.img") ==1){
				String systemFileName = findFileInList(fl, "*system.img");
				File tmpdir = FileMan.newLargeTmpDir();
				UtilsZip zip = new UtilsZip(context);
				ErrorCode err = zip.easyExtract(mPackagePath, tmpdir.getAbsolutePath(), systemFileName, "", this);
				if(err == ErrorCode.NoError){
					// findPath switches from the ZIP to the extracted image, so readRomInfo
					// unpacks build.prop out of the image instead.
					findPath = tmpdir.getAbsolutePath()+File.separator+systemFileName;
					findedPropertysFile = "system/build.prop";
				}
			}
			
			if(StringUtil.isEmpty(findedPropertysFile)){
				ret = false;
			}else{
				ret = readRomInfo(findPath,findedPropertysFile,mRomInfos);
			}
			
			if(ret){
				mInfoUpdated = true;
			}
		}
	}
	
	
	/**
	 * Detects the container type of systemImg and opens it with a matching UnPack. It empties the
	 * temp dir, extracts only input_filename there, and then parses that file into infos with
	 * propertysreader. It returns false when the type is empty, open fails, extraction fails or
	 * the properties read fails.
	 */
	private boolean readRomInfo(String systemImg,String input_filename,Map<String,Object> infos) {
		String type = "";
		String tmp_dir = "";

		boolean ret = false;
		type = UnPack.new_unpack(context, null).check_type(systemImg,"");
		if(type.length() ==0){
			ret = false;
		}else{
			UnPack unpack = UnPack.new_unpack(context,type);
			if(unpack.open(systemImg,"")){
				try{
					tmp_dir = FileMan.getTmpDir();
					File file = new File(tmp_dir);
					FileMan.emptyFolder(file);
					ret = unpack.extract(tmp_dir, input_filename);
					if (ret) {
						// Applies chmod recursively to the first path component: for
						// "system/build.prop" it targets tmp_dir/system.
						ShellUtils.newInstance().exec("chmod -R 777 "+shellQuote(tmp_dir+File.separator+input_filename.split("/")[0]),true,-1);
						ret = propertysreader.readPropertysByFile(infos,tmp_dir+File.separator+input_filename);
					}
				}catch(FileNotFoundException e){
					MLog.e(e);
				}
			}
		}

		return ret;
		
	}

	/**
	 * Wraps s in single quotes and turns each embedded quote into '\'' (close, escaped quote,
	 * reopen), so a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String s){
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/**
	 * Returns the first match in list order, or null when none matches.
	 */
	private String findFileInList(List<String> fl,String fileName){
		for (String s : fl) {
			if (StringUtil.wildcardMatch(fileName, s)) {
				return s;
			}
		}
		return null;
	} 
	
	/**
	 * Classifies path, or mFilePath when path is empty. A recognized archive sets mPackagePath and
	 * mPackageType directly. Otherwise the archive is fully extracted into a random subdirectory
	 * of fromWhere, or of a new large temp dir. Each listed entry is then tried recursively,
	 * stopping at the first that classifies, so nested archives are searched depth first.
	 */
	public boolean findRomFile(String path,String fromWhere){
		int ret_p = 0;
		String tmp_dir ;
		File tmpdir;
		String tmp;
		boolean ret = true;
		PackageType pt;
		if(path.length() == 0){
			path = mFilePath;
		}
		File fullPackageFile=new File(path);

		// getPackageType returns PT_Unknow for the "IMG" format, so these paths end with ret false
		// before any archive probing.
		if(path.toLowerCase(Locale.getDefault()).endsWith(".img") || path.toLowerCase(Locale.getDefault()).endsWith(".nb0") || path.endsWith("zImage")){
			pt = getPackageType("IMG", new ArrayList<String>(), fullPackageFile);
			if(pt == PackageType.PT_Unknow){
				ret = false;
			}else{
				mPackagePath = fullPackageFile.getAbsolutePath();
				mPackageType = pt;
			}
		}
		if (ret){
			String type = UnPack.new_unpack(context, null).check_type(path,mPassword);
			// An encrypted archive that the password cannot open is reported as WrongPassword.
			// SIMG and EXT images are refused like unknown formats.
			if(type == "encrypted"){
				mLastErr = ErrorCode.WrongPassword;
				ret = false;
			}else if(StringUtil.isEmpty(type)){
				mLastErr = ErrorCode.UnSupportArchivedFile;
				ret = false;
			}else if(type=="SIMG" || type =="EXT"){
				mLastErr = ErrorCode.UnSupportArchivedFile;
				ret = false;
			}else{
				MLog.i(TAG,"package format:"+type);
				UnPack unpack = UnPack.new_unpack(context,type);
				if(!unpack.open(path,mPassword)){
					mLastErr = unpack.getLastError();
					ret = false;
				}else{
					List<String> fullPackageFileList = unpack.list("");
					pt = getPackageType(type, fullPackageFileList, fullPackageFile);
					if(pt != PackageType.PT_Unknow){
						mPackagePath = fullPackageFile.getAbsolutePath();
						mPackageType = pt;
						ret = true;
					}else{
						if(fromWhere.length()==0){
							tmpdir =  FileMan.newLargeTmpDir();
						}else{
							tmpdir = new File(fromWhere);
						}
						tmp = FileMan.mkRandomName(tmpdir.getAbsolutePath(),"");
						tmpdir = new File(tmpdir.getAbsolutePath()+File.separator+tmp);
						tmpdir.mkdirs();
						unpack.setMsgCallBack(this);
						tmp_dir = tmpdir.getAbsolutePath();
						if(unpack.extract(tmp_dir, "")){
							for (Iterator<String> iterator = fullPackageFileList.iterator(); iterator.hasNext();) {
								tmp = iterator.next();
								tmp = tmpdir.getAbsolutePath()+File.separator+tmp;
								// The extraction dir is passed as fromWhere, so a nested archive
								// is extracted inside its parent's directory.
								if(findRomFile(tmp,tmpdir.getAbsolutePath())){
									ret_p = 1;
									ret = true;
									break;
								}
							} 
							
							// ret_p stays 0 when no extracted entry classified, and the final
							// error replaces any error set by the inner calls.
							if(ret_p==0){
								mLastErr = ErrorCode.UnSupportArchivedFile;
								ret = false;
								
							}
						}else{
							mLastErr = unpack.getLastError();
							ret = false;
						}
					}
				}
			}
		}
		return ret;
	
	}
	
	public void setPassword(String pwd){
		mPassword = pwd;
	}
	
	public ErrorCode getLastError(){
		return mLastErr;
	}
	
	public Map<String,Object> getRomInfo(){
		return mRomInfos;
	}
	
	public boolean isInfosUpdated(){
		return mInfoUpdated;
	}
	/**
	 * Receives messages during extraction by UnPack and UtilsZip; they are discarded.
	 */
	@Override
	public void showUnpackMsg(String msg) {
		
		
	}
}
