/*
 * Gives an UnPack that handles no archive itself: open records UnSupportArchivedFile and fails,
 * list returns a new empty list on each call, and extract, exists and isDir always return false.
 * Type detection and the easy* calls come from UnPack.
 */
package com.altevia.phone.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The UnPack of no archive: new_unpack gives it for an empty type. Its easy* and check_type calls
 * pick the real tool for a file.
 */
public class DumpUnPack extends UnPack {

	public DumpUnPack(Context con) {
		super(con);
	}

	@Override
	public boolean open(String file_name, String password) {
		mLastError = ErrDef.ErrorCode.UnSupportArchivedFile;
		return false;
	}

	@Override
	public void close() {
	}

	@Override
	public List<String> list(String filter) {
		return new ArrayList<String>();
	}

	@Override
	public boolean extract(String output_path, String filter) {
		return false;
	}

	@Override
	public boolean exists(String file_name) {
		return false;
	}

	@Override
	public boolean isDir(String file_name) {
		return false;
	}

	@Override
	public String getType() {
		// The empty type is what the tests read back from new_unpack(context, null).
		return "";
	}
}
