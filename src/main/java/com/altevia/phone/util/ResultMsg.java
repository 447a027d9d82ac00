/*
 * Bundles a success or fail code with success and error messages; the field defaults (failure and
 * "None") are overwritten by the constructor.
 */
package com.altevia.phone.util;

public class ResultMsg {
	public static final int RESULT_CODE_SUCCESS = 0;
	public static final int RESULT_CODE_FAIL = 1;
	public static final String NONE_MSG = "None";
	public int resCode = RESULT_CODE_FAIL;
	public String successMsg = NONE_MSG;
	public String errorMsg = NONE_MSG;
	
	public ResultMsg(int resCode,String successMsg,String errorMsg){
		this.resCode = resCode;
		this.errorMsg = errorMsg;
		this.successMsg = successMsg;
	}
}
