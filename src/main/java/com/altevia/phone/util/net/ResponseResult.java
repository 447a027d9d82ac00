/*
 * Pairs a code with a response text; toMap hands the text to HttpDataWrap.getMapForJson, so text
 * that is no JSON object also gives an empty map.
 */
package com.altevia.phone.util.net;

import java.util.HashMap;
import java.util.Map;

public class ResponseResult {
	public int code;
	public String result;

	/**
	 * result's JSON object as a map; empty when there is no result.
	 */
	public Map<String, Object> toMap() {
		if (result == null) {
			return new HashMap<String, Object>();
		}
		return HttpDataWrap.getMapForJson(result);
	}
}
