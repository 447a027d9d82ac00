/*
 * Adapts ShellUtils.exec to a parameter order that puts the timeout before the return flag; exec
 * takes isNeedReturnMsg before timeOut.
 */
package com.altevia.phone.util;

public class ShellUtil_V2 {
	/**
	 * Runs the commands through ShellUtils.exec and gives their output; the error text only when
	 * no output was collected (null), so a command that writes only to stderr gives "".
	 */
	public String execCmds(String[] cmds, boolean isRoot, int timeOut, boolean isNeedReturnMsg) {
		return ShellUtils.newInstance().exec(cmds, isRoot, isNeedReturnMsg, timeOut).msg();
	}
}
