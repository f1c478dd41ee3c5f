/*
 * Holds one plugin's configuration and, after a successful createPlugin, the plugin instance.
 * createPlugin loads the class by name and needs an accessible no-argument constructor. It sets
 * pluginType before initialize so the type is known during setup, and keeps the instance in
 * plugin.
 */
package com.valriza.framework;

import com.valriza.LogTag;

/**
 * One plugin element of plugins.xml: the plugin's class, its SDK type, the mccmnc codes it serves
 * ("000000" for online payment), whether it is created at startup (onload) and whether it is the
 * default for its codes.
 */
public class CocosPluginEntry {
	final String service;
	private final String operator;
	private final String className;
	private final String jar;
	public final String mccmnc;
	public final int type;
	final boolean onload;
	public final boolean isDefault;
	CocosPlugin plugin;

	CocosPluginEntry(String service, String operator, String className, String jar, String mccmnc, int type,
			boolean onload, boolean isDefault) {
		this.service = service;
		this.operator = operator;
		this.className = className;
		this.jar = jar;
		this.mccmnc = mccmnc;
		this.type = type;
		this.onload = onload;
		this.isDefault = isDefault;
	}

	/**
	 * Creates the plugin from its class name, gives it its type and the host, and keeps it. Returns
	 * null when the class can't be created.
	 */
	CocosPlugin createPlugin(CocosInterface ccInc, boolean isBackground) {
		try {
			// A class that isn't a CocosPlugin throws ClassCastException, which the catch below
			// logs.
			CocosPlugin p = (CocosPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
			p.pluginType = type;
			p.initialize(ccInc);
			plugin = p;
		} catch (Exception e) {
			LogTag.error("create plugin " + className + " error: ", e);
		}
		// On failure this returns whatever plugin was stored earlier, or null if there was none.
		return plugin;
	}

	@Override
	public String toString() {
		return "{service: " + service + ", operator: " + operator + ", class: " + className + ", jar: " + jar
				+ ", mccmnc: " + mccmnc + ", type: " + type + ", onload: " + onload + ", default: " + isDefault + "}";
	}
}
