/*
 * Wraps an action's JSON arguments, using an empty object for null so lookups never meet a null
 * object.
 */
package com.valriza.framework;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The arguments of a plugin action, read by name.
 */
public class CocosArgs {
	private final JSONObject baseArgs;

	public CocosArgs(JSONObject args) {
		baseArgs = args == null ? new JSONObject() : args;
	}

	/**
	 * Returns null for a missing or null value.
	 */
	public String getString(String key) throws JSONException {
		// isNull is true for both an absent key and JSON null, so neither case throws.
		return baseArgs.isNull(key) ? null : baseArgs.getString(key);
	}
}
