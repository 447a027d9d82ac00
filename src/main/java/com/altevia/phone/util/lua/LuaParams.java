/*
 * Collects parameters in a TreeMap, so getAll and toString give keys in sorted order; getAll
 * returns the live map, so changes made through it show here.
 */
package com.altevia.phone.util.lua;

import java.util.TreeMap;

/**
 * The parameters that a script hands to the service client.
 */
public class LuaParams {
	private TreeMap<String, Object> mParams = new TreeMap<String, Object>();

	public void put(String key, Object value) {
		mParams.put(key, value);
	}

	public TreeMap<String, Object> getAll() {
		return mParams;
	}

	@Override
	public String toString() {
		return mParams.toString();
	}
}
