/*
 * Error codes that the archive and package handlers keep as their last error.
 */
package com.altevia.phone.util;

public class ErrDef {
	public enum ErrorCode {
		NoError, ExtractError, UnSupportArchivedFile, WrongPassword, UndefError,
		ServerError, NoNetWork, NoSpace, NoSdcrad, READ_DEV_INFO_UNKNOW_ERROR
	}
}
