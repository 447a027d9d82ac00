package com.altevia.phone.util;

public class ShellUtil_V2 {
	/**
	 * Runs the commands through ShellUtils.exec and gives their output, or the error text when
	 * there is none.
	 */
	public String execCmds(String[] cmds, boolean isRoot, int timeOut, boolean isNeedReturnMsg) {
		return ShellUtils.newInstance().exec(cmds, isRoot, isNeedReturnMsg, timeOut).msg();
	}
}
