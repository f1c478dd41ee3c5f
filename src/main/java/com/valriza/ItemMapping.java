/*
 * Parses the mapping with the platform DOM parser once at construction, then answers lookups on
 * the root element. These cover the app attributes, the pay mode, an item's attributes, its
 * per-SDK element and channel, and SDK config attributes. Every item lookup scans all item
 * elements in document order by itemCode; the first match wins, and no match throws
 * ItemNotFoundException.
 */
package com.valriza;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The app's item mapping, a plain XML asset:
 *
 * <pre>
 * &lt;mapping appId=".." channelId=".." appName=".." appVersion=".." payMode="0|1|2"&gt;
 *   &lt;UniPayOfflineConfig Channel=".." CpId=".."/&gt;          (one element per SDK config)
 *   &lt;item itemCode=".." itemName=".." itemPrice="600" itemNumber="1"&gt;   (price in hundredths)
 *     &lt;sdk type="201" channel=".."&gt;&lt;alias&gt;..&lt;/alias&gt;&lt;/sdk&gt;   (one per SDK type, its pay codes)
 *   &lt;/item&gt;
 * &lt;/mapping&gt;
 * </pre>
 */
public class ItemMapping {

	public static class ItemNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;

		public ItemNotFoundException(String itemCode) {
			super("item not found: " + itemCode);
		}
	}

	private final Element root;

	public ItemMapping(InputStream in) throws Exception {
		// The whole stream is read here; the caller closes it, as ValriZaApi does with
		// try-with-resources.
		root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
	}

	public String getAppID() {
		return root.getAttribute("appId");
	}

	public String getChannelID() {
		return root.getAttribute("channelId");
	}

	public String getAppName() {
		return root.getAttribute("appName");
	}

	public String getAppVer() {
		return root.getAttribute("appVersion");
	}

	/**
	 * 0 offline, 1 online, 2 online when there is network and a cpParam, else offline.
	 */
	public int getPayMode() {
		// A missing or non-numeric payMode attribute makes parseInt throw NumberFormatException.
		return Integer.parseInt(root.getAttribute("payMode"));
	}

	private Element getItem(String itemCode) throws ItemNotFoundException {
		// Searches all descendants, so an item element nested anywhere still counts.
		NodeList items = root.getElementsByTagName("item");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			// Exact, case-sensitive match; an item with a duplicate itemCode is never reached.
			if (item.getAttribute("itemCode").equals(itemCode)) {
				return item;
			}
		}
		throw new ItemNotFoundException(itemCode);
	}

	/**
	 * The item's attributes (itemCode, itemName, itemPrice, itemNumber) as Strings; null when the
	 * item has no price.
	 */
	public Map<String, Object> getPaySdkItemInfo(String itemCode) throws ItemNotFoundException {
		Element item = getItem(itemCode);
		// Callers must check for null before using the map.
		if (!item.hasAttribute("itemPrice")) {
			return null;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		NamedNodeMap attrs = item.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			// Copies every attribute, not only the four named ones; values stay Strings, so
			// itemPrice comes back as "600", not a number.
			map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		return map;
	}

	/**
	 * The item's element for the SDK type, null when the item has none.
	 */
	public Element getPaySDKElement(String itemCode, int sdkType) throws Exception {
		NodeList sdks = getItem(itemCode).getElementsByTagName("sdk");
		for (int i = 0; i < sdks.getLength(); i++) {
			Element sdk = (Element) sdks.item(i);
			// Compared as text, so sdkType 201 matches type="201" but not "0201".
			if (sdk.getAttribute("type").equals(String.valueOf(sdkType))) {
				return sdk;
			}
		}
		return null;
	}

	public String getPaySDKChannel(String itemCode, int sdkType) throws Exception {
		// The item must have an sdk element of that type, because getPaySDKElement returns null
		// otherwise.
		return getPaySDKElement(itemCode, sdkType).getAttribute("channel");
	}

	/**
	 * True when every pay code of the SDK element is blank.
	 */
	public boolean isAllElementEmpty(Element element) throws Exception {
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Only element children count, so whitespace text between them is skipped; an element
			// containing only whitespace, or having no children at all, counts as blank.
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getTextContent().trim().length() > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * An attribute of an SDK's config element, e.g. ("UniPayOfflineConfig", "Channel").
	 */
	public String getSdkConfigParam(String configName, String key) throws Exception {
		// Takes the first element of that name anywhere in the document, so one must exist.
		return ((Element) root.getElementsByTagName(configName).item(0)).getAttribute(key);
	}
}
