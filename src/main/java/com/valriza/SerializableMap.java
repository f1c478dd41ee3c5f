/*
 * Wraps an item's map so it can travel as a Serializable Intent extra; this works only if the map
 * and its values are serializable too.
 */
package com.valriza;

import java.io.Serializable;
import java.util.Map;

/**
 * Carries an item's map through an Intent's extras to the pay activity.
 */
public class SerializableMap implements Serializable {
	private static final long serialVersionUID = 1L;

	private Map<String, Object> map;

	public void setMap(Map<String, Object> map) {
		this.map = map;
	}
}
