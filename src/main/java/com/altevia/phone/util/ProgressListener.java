/*
 * Callback contract for reporting progress as a step index, a percentage and a message.
 */
package com.altevia.phone.util;

public interface ProgressListener {
	public void onProgress(int step,int percent,String msg);
}
