/*
 * Opens archive files through one abstract interface and picks the concrete reader from the file's
 * content. check_type first asks SZBTool and falls back to UtilsZip, and new_unpack turns the
 * resulting type string into an instance. The easy helpers chain these steps on a fresh instance:
 * detect, create, attach the message callback, open, then list and/or extract. Subclasses report
 * progress through showMsg and failures through mLastError.
 */
package com.altevia.phone.util;

import android.content.Context;

import java.util.List;

public abstract class UnPack {
	abstract public boolean open(String file_name, String password);

	abstract public void close();

	abstract public List<String> list(String filter);

	abstract public boolean extract(String output_path, String filter);

	abstract public boolean exists(String file_name);

	abstract public boolean isDir(String file_name);

	abstract public String getType();

	protected Context context;
	ErrDef.ErrorCode mLastError;
	private UnpackMsgCB mMsgCB = null;

	public UnPack(Context con) {
		context = con;
	}

	/**
	 * A null or empty type gives DumpUnPack, exactly "SZB" gives SZBTool, and any other string
	 * goes to UtilsZip.
	 */
	public static UnPack new_unpack(Context context, String type) {
		if (type == null || type.equals("")) {
			return new DumpUnPack(context);
		}
		if ("SZB".equals(type))
			return new SZBTool(context);
		return new UtilsZip(context);
	}

	/**
	 * An empty string from the SZB probe means the file is not SZB. Only then is the
	 * password-aware zip check run.
	 */
	public String check_type(String file_name, String pwd) {
		String szb_type = SZBTool.checkType(file_name);
		if (szb_type.length() == 0) {
			szb_type = new UtilsZip(context).checkType(file_name, pwd);
		}
		return szb_type;
	}

	public ErrDef.ErrorCode getLastError() {
		return mLastError;
	}

	public interface UnpackMsgCB {
		public void showUnpackMsg(String msg);
	}

	/**
	 * This does nothing when no callback is set, so implementations can call it unconditionally.
	 */
	public void showMsg(String msg) {
		if (mMsgCB != null)
			mMsgCB.showUnpackMsg(msg);
	}

	/**
	 * open must come before list and extract on the same instance. The returned list comes from
	 * list, not from the extraction.
	 */
	public List<String> easyExtract2(String in_file_name,
			String out_dir_name, String filter, String pwd, UnpackMsgCB cb) {

		String type = check_type(in_file_name, pwd);
		UnPack tool = new_unpack(context, type);
		tool.setMsgCallBack(cb);
		tool.open(in_file_name, pwd);
		List<String> l = tool.list(filter);
		tool.extract(out_dir_name, filter);
		return l;
	}

	public List<String> easyList(String in_file_name, String filter, String pwd) {
		String type = check_type(in_file_name, pwd);
		UnPack tool = new_unpack(context, type);
		tool.open(in_file_name, pwd);
		List<String> l = tool.list(filter);
		return l;
	}

	public ErrDef.ErrorCode easyExtract(String in_file_name,
			String out_dir_name, String filter, String pwd, UnpackMsgCB cb) {

		String type = check_type(in_file_name, pwd);
		UnPack tool = new_unpack(context, type);
		tool.setMsgCallBack(cb);
		tool.open(in_file_name, pwd);
		boolean result = tool.extract(out_dir_name, filter);
		ErrDef.ErrorCode last_error = tool.getLastError();
		// A true result from extract always yields NoError, even if the tool recorded an error
		// earlier. Otherwise the tool's last error is returned, which may be null.
		if (result)
			last_error = ErrDef.ErrorCode.NoError;
		return last_error;
	}

	public void setMsgCallBack(UnpackMsgCB umcb) {
		mMsgCB = umcb;
	}
}
