/*
 * Loads plugin descriptions from an encrypted XML asset and keeps one entry per plugin type, each
 * holding a lazily created plugin instance. loadPlugins reads and decrypts the asset, parses each
 * plugin tag into an entry and stores it by type. startupPlugins then creates the instances marked
 * onload. Calls such as exec, postMessage and the Activity lifecycle methods only reach plugins
 * that already exist in the shared entry map. init runs loading and startup in that order, either
 * directly or as one task posted through the host interface.
 */
package com.valriza.framework;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.valriza.LogTag;
import com.valriza.util.PBAESUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CocosPluginManager implements CocosPlugin.PluginActionListener {
	/**
	 * Keyed by each entry's type value, so a later plugin tag with the same type replaces the
	 * earlier one; every other method scans this map.
	 */
	private final HashMap<Integer, CocosPluginEntry> entries = new HashMap<Integer, CocosPluginEntry>();
	/**
	 * False after loadPlugins clears the map and stays false only if opening or reading the asset
	 * throws; a parse failure still ends with true.
	 */
	private boolean loaded;
	private final CocosInterface ccInc;


	public CocosPluginManager(CocosInterface ccInc) {
		this.ccInc = ccInc;
	}
	
	
	/**
	 * Reads the whole stream one byte at a time until -1, then hands the text to
	 * PBAESUtils.decrypt; a read error is logged and whatever bytes were already read are still
	 * decrypted.
	 */
	private String decryptionMapperFile(InputStream in, String key) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			while (true) {
				int ch = in.read();
				if (ch != -1) {
					baos.write(ch);
				} else {
					break;
				}
			}
		} catch (IOException e) {
			LogTag.error("decryptionMapperFile error: ", e);
		}
		// Converts the bytes with the platform default charset before decryption.
		String content = baos.toString();
		try {
			String decryptStr = PBAESUtils.decrypt(key, content);
			return decryptStr;
		} catch (Exception e) {
			//ignore
		}
		// Reached only when decryption throws, so callers get null for a failed decrypt.
		return null;
	}

	private boolean parseFromAsset(InputStream in) {
		if (null == in) {
			return false;
		}
		// The asset holds encrypted text, so it is decrypted first and only the resulting plain
		// XML is parsed.
		String contentXml = decryptionMapperFile(in, "PLUGIN_CONFIG_KEY_PLACEHOLDER");
		InputStream inputStream = null;
		// A null or empty decryption result builds no stream, so the parser is given null input.
		if (!TextUtils.isEmpty(contentXml)) {
			inputStream = new ByteArrayInputStream(contentXml.getBytes());
		}
		try {
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory
					.newInstance();
			pullParserFactory.setNamespaceAware(true);
			XmlPullParser parser = pullParserFactory.newPullParser();
			parser.setInput(inputStream, "UTF-8");
			int eventType = parser.getEventType();
			// Walks pull events to the end of the document; only start tags named plugin produce
			// entries and all other events are skipped.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equals("plugin")) {
						String service = parser.getAttributeValue(null,
								"service");
						String operator = parser.getAttributeValue(null,
								"operator");
						String className = parser.getAttributeValue(null,
								"class");
						String jar = parser.getAttributeValue(null, "jar");
						String simOperator = parser.getAttributeValue(null, "mccmnc");
						int type;
						// A plugin tag without a type attribute gets type 256, so several such
						// tags share that key and only the last one stays in the map.
						if (parser.getAttributeValue(null, "type") == null) {
							type = 256;
						} else {
							// A non-numeric type throws NumberFormatException, which the outer
							// catch turns into false; entries added before that tag stay in the
							// map.
							type = Integer.valueOf(parser.getAttributeValue(
									null, "type"));
						}

						// Only the exact string "true" enables these flags; a missing attribute or
						// "TRUE" gives false.
						boolean onload = "true".equals(parser.getAttributeValue(null,
								"onload"));
						boolean isDefaultPayment = "true".equals(parser.getAttributeValue(null,
								"default"));

						CocosPluginEntry entry = new CocosPluginEntry(service,
								operator, className, jar, simOperator, type, onload, isDefaultPayment);
						addEntry(entry, simOperator);
					}
					break;

				case XmlPullParser.END_TAG:
					break;
				}
				// A parser error part way through returns false, but entries parsed before it stay
				// in the map.
				try {
					eventType = parser.next();
				} catch (XmlPullParserException e) {
					LogTag.error(e.toString());
					return false;
				} catch (IOException e) {
					LogTag.error(e.toString());
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			LogTag.error("parseFromAsset error: ", e);
			return false;
		} finally {
			// Only the in-memory stream is closed here; the asset stream belongs to loadPlugins,
			// which closes it.
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
				}
		}
	}


	/**
	 * Stores the entry under its type with no duplicate check; the entry is logged only when the
	 * host reports test mode.
	 */
	public void addEntry(CocosPluginEntry entry, String simOperator) {
		if(ccInc != null && ccInc.inTestMode()){
			LogTag.verbose("PluginEntry: " + entry);
		}
		entries.put(entry.type, entry);
	}

	/**
	 * Drops every instance reference without calling its onDestroy, unlike onDestroy below; later
	 * calls create the plugins again through getPlugin or startupPlugins.
	 */
	public void clearPluginObjects() {
		Iterator<Entry<Integer, CocosPluginEntry>> it = entries.entrySet()
				.iterator();
		while (it.hasNext()) {
			Entry<Integer, CocosPluginEntry> pairs = it.next();
			CocosPluginEntry entry = pairs.getValue();
			if (entry.plugin != null) {
				entry.plugin = null;
			}
		}
	}

    /**
     * Executes an action on the plugin registered for the given type.
     *
     * @param service       The plugin type to call.
     * @param action        The action to execute.
     * @param obj           The object wrapped by the callback context.
     * @param args          The arguments for the action.
	 * @return              Whether the action was valid and finished.
     */
	@SuppressWarnings("unused")
	public boolean exec(final int service, final String action,
			 Object obj, final JSONObject args) {
		// Stays false unless the plugin reports success and the callback context says it is
		// finished; an unknown type, a rejected action or a thrown exception all return false.
		boolean validAction = false;
		CocosCallbackCtx ctx = new CocosCallbackCtx(obj);
		// get plugin
		CocosPlugin plugin = getPlugin(service);
		// No entry has this type, so the callback receives a CLASS_NOT_FOUND_EXCEPTION result
		// instead of an exception being thrown.
		if (plugin == null){
			CocosPluginResult cr = new CocosPluginResult(CocosPluginResult.Status.CLASS_NOT_FOUND_EXCEPTION);
            ctx.sendPluginResult(cr);
        	LogTag.warn("Call to unknown plugin: " + service + ". " + cr.getMessage());
		} else {
			// Registers this manager so the plugin can report success or failure through
			// onActionSuccess and onActionFail.
			plugin.setPluginActionListener(this);
			// Any exception from the plugin is logged and swallowed, and nothing is sent to the
			// callback in that case.
			try {
				// execute specified action
				if (plugin.execute(action, args)) {
					// send success result to callback
                    ctx.sendPluginResult(new CocosPluginResult(CocosPluginResult.Status.OK));
                    validAction = ctx.isFinished();
				} else {
	                // send error result to callback
	            	ctx.sendPluginResult(new CocosPluginResult(CocosPluginResult.Status.INVALID_ACTION));
				}
			} catch (Exception e) {
				// Catch any plugin errors.
				LogTag.error("exec plugin error", e);
			}
		}
		return validAction;
	}

	public HashMap<Integer, CocosPluginEntry> getEntries() {
		return entries;
	}

	public CocosPluginEntry getEntry(int type) {
		if (entries != null) {
			return entries.get(type);
		} else {
			return null;
		}
	}

	/**
	 * Scans the entries for a matching type and returns the existing instance, or one built by
	 * createPlugin in foreground mode; returns null when no entry has the type.
	 */
	public CocosPlugin getPlugin(int type) {
		Iterator<Entry<Integer, CocosPluginEntry>> it = entries.entrySet()
				.iterator();
		while (it.hasNext()) {
			Entry<Integer, CocosPluginEntry> pairs = it.next();
			CocosPluginEntry pluginEntry = pairs.getValue();
			// if plugin is in entry, then it has already been instantiated
			if (pluginEntry.type == type) {
				CocosPlugin plugin = pluginEntry.plugin;
				if(ccInc != null && ccInc.inTestMode()){
					LogTag.verbose("getPlugin("+pluginEntry.service+"): " + ((plugin == null) ? "create plugin" : plugin));
				}
				if (plugin == null) {
					plugin = pluginEntry.createPlugin(this.ccInc,false);
				}
				return plugin;
			}
		}
		return null;
	}

	/**
	 * Loading must run before startup because startupPlugins iterates the entries that loadPlugins
	 * fills.
	 */
	public void init(final boolean isBackground) {
		if(ccInc != null && ccInc.inTestMode()){
			LogTag.debug("pluginmanager init start");
		}
		long start = System.currentTimeMillis();

		if (isBackground) {
			Runnable init = new Runnable() {
				@Override
				public void run() {
					loadPlugins();
					startupPlugins(isBackground);
				}
			};
	        // Posts the work through the host instead of running it here, so the cost logged below
	        // covers only the posting in background mode.
	        ccInc.postMessage(init,isBackground,0);
        } else {
			loadPlugins();
			startupPlugins(isBackground);
        }
		
		long end = System.currentTimeMillis();
		if(ccInc != null && ccInc.inTestMode()){
			LogTag.debug("pluginmanager init cost: %dms", end - start);
		}
	}

	/**
     * Sends "init_sdk" to every loaded onload plugin that is not done yet.
     */
	public void initPlugins() {
		// Only entries whose plugin already exists, is marked onload and is not done get init_sdk;
		// exec runs with null callback object and null arguments.
		Iterator<Entry<Integer, CocosPluginEntry>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
        	Entry<Integer, CocosPluginEntry> pairs = it.next();
        	CocosPluginEntry entry = pairs.getValue();
        	if (entry.onload && entry.plugin != null && !entry.plugin.isDone){
        		exec(entry.type, "init_sdk", null, null);
        	}
        }
	}

	
	public boolean isLoaded() {
		return loaded;
	}

	
	/**
	 * Loads the plugin entries from the encrypted plugins.xml asset.
	 * 
	 */
	public void loadPlugins() {
		// Starts from an empty map so entries from an earlier load do not survive a reload.
		entries.clear();
		loaded = false;
		InputStream in = null;
		try {
			in = ccInc.getActivity().getResources().getAssets()
					.open("plugins.xml");
			// A parse or decryption failure only queues a toast; loaded is still set to true on
			// the next line.
			if (!parseFromAsset(in)) {
				pluginConfigurationMissing();
			}
			loaded = true;
		} catch (Exception e) {
			LogTag.error("load plugins error: ", e);
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public void onActionFail(int sdkType, String action) {
		// Only logs in test mode; no retry or other handling follows a failed action.
		if(ccInc.inTestMode()){
			LogTag.debug("onActionFail(): sdkType="+sdkType + ", action=" + action);
		}
		
	}

	@Override
	public void onActionSuccess(int sdkType, String action) {
		if(ccInc.inTestMode()){
			LogTag.debug("onActionSuccess(): sdkType="+sdkType + ", action=" + action);
		}
		
	}

	/**
     * Called when the activity is to be shut down.
     * Plugins should clean up.
     */
	public void onDestroy() {
		// Each created plugin is told to clean up and then released, so later lifecycle calls skip
		// it and getPlugin would build a new one.
		Iterator<Entry<Integer, CocosPluginEntry>> it = entries.entrySet()
				.iterator();
		while (it.hasNext()) {
			Entry<Integer, CocosPluginEntry> pairs = it.next();
			CocosPluginEntry entry = pairs.getValue();
			if (entry.plugin != null) {
				entry.plugin.onDestroy();
				entry.plugin = null;
			}
		}
	}

	/**
     * Passes a new intent to every loaded plugin.
     *
     * @param intent        The new intent
     */
	public void onNewIntent(Intent intent) {
		// Only plugins already created receive the intent; entries never instantiated are skipped.
		Iterator<Entry<Integer, CocosPluginEntry>> it = entries.entrySet()
				.iterator();
		while (it.hasNext()) {
			Entry<Integer, CocosPluginEntry> pairs = it.next();
			CocosPluginEntry entry = pairs.getValue();
			if (entry.plugin != null) {
				entry.plugin.onNewIntent(intent);
			}
		}
	}

	/**
	 * Called when the activity is to be paused
	 *
	 * @param multitasking
	 * 
	 */
	public void onPause(boolean multitasking) {
		Iterator<Entry<Integer, CocosPluginEntry>> it = entries.entrySet()
				.iterator();
		while (it.hasNext()) {
			Entry<Integer, CocosPluginEntry> pairs = it.next();
			CocosPluginEntry entry = pairs.getValue();
			if (entry.plugin != null) {
				entry.plugin.onPause(multitasking);
			}
		}
	}

	/**
	 * Called when the activity is to be resumed.
	 *
	 * @param multitasking
	 *            Flag indicating if multitasking is turned on for app
	 */
	public void onResume(boolean multitasking) {
		Iterator<Entry<Integer, CocosPluginEntry>> it = entries.entrySet()
				.iterator();
		while (it.hasNext()) {
			Entry<Integer, CocosPluginEntry> pairs = it.next();
			CocosPluginEntry entry = pairs.getValue();
			if (entry.plugin != null) {
				entry.plugin.onResume(multitasking);
			}
		}
	}

	/**
	 * Called when a message is sent to plugin.
	 * 
	 * @param id
	 *            The message id
	 * @param data
	 *            The message data
	 * @return Object or null
	 */
	public Object postMessage(String id, Object data) {
		if(ccInc != null && ccInc.inTestMode()){
			LogTag.verbose("postMessage(): id="+id + ", data=" + data);
		}
		Object obj = null;
		// The first plugin returning non-null wins; the order follows HashMap iteration, not the
		// order of tags in the XML.
		Iterator<Entry<Integer, CocosPluginEntry>> it = entries.entrySet()
				.iterator();
		while (it.hasNext()) {
			Entry<Integer, CocosPluginEntry> pairs = it.next();
			CocosPluginEntry entry = pairs.getValue();
			if (entry.plugin != null) {
				obj = entry.plugin.onMessage(id, data);
				if (obj != null) {
					return obj;
				}
			}
		}
		// plugins didn't want it, so send message to Cocos App
		obj = ccInc.onMessage(id, data);
		// Null here means neither any plugin nor the host handled the message.
		return obj;
	}

	/**
	 * Creates every onload plugin not yet created, passing the background flag through; plugins
	 * already built are left untouched.
	 */
	public void startupPlugins(boolean isBackground) {
		Iterator<Entry<Integer, CocosPluginEntry>> it = entries.entrySet()
				.iterator();
		while (it.hasNext()) {
			Entry<Integer, CocosPluginEntry> pairs = it.next();
			CocosPluginEntry entry = pairs.getValue();
			if (entry.onload && entry.plugin == null) {
				entry.createPlugin(ccInc, isBackground);
			}
		}
	}

	/**
	 * Same as above but limited to entries of one type, which lets a single plugin be started on
	 * demand; an existing instance is not rebuilt.
	 */
	public void startupPlugins(boolean isBackground, int type) {
		if(ccInc != null && ccInc.inTestMode()){
			LogTag.debug("startupPlugins(): isBackground="+isBackground + ", sdkType=" + type);
		}
		Iterator<Entry<Integer, CocosPluginEntry>> it = entries.entrySet()
				.iterator();
		while (it.hasNext()) {
			Entry<Integer, CocosPluginEntry> pairs = it.next();
			CocosPluginEntry entry = pairs.getValue();
			if (entry.type == type && entry.plugin == null) {
				entry.createPlugin(ccInc, isBackground);
			}
		}
	}

	/**
	 * Runs the toast on the UI thread because loadPlugins may run from a posted background task.
	 */
	private void pluginConfigurationMissing() {
		ccInc.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(
						ccInc.getActivity(),
						"ERROR: plugin.xml is missing. Add plugins.xml to assets folder.",
						Toast.LENGTH_LONG).show();
			}
		});
	} 
	
	
}
