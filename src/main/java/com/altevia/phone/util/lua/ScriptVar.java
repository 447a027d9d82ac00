/*
 * Holds one public type string, with no other state or behavior.
 */
package com.altevia.phone.util.lua;

public class ScriptVar {

	public String type;

	public ScriptVar() {
	}
}
