/*
 * Parses the whole mapping XML once at construction and answers lookups by item code and operator
 * from the DOM it keeps. getPayInfo walks every item element, keeps those whose code matches, and
 * collects each sms child whose comma-separated operator list contains the asked value exactly.
 */
package com.valriza.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The custom theme's item mapping, tiny_itemmapper.xml:
 * <pre>
 * &lt;tiny_itemmapper&gt;
 *   &lt;item code="ITEM_CODE"&gt;
 *     &lt;sms operator="46001,46006" address="1065..." body="..."/&gt;
 *   &lt;/item&gt;
 * &lt;/tiny_itemmapper&gt;
 * </pre>
 * operator lists the mccmnc values the message is for.
 */
public class TinyItemMapping {
	private final Document doc;

	public TinyItemMapping(InputStream in) throws Exception {
		// The stream is read completely here; a malformed file throws from the constructor, so
		// every instance holds a document.
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
	}

	/**
	 * The messages of the item with that code for that operator, in file order, each a map with
	 * "address" and "body"; empty when the item or operator has none.
	 */
	public List<Map<String, String>> getPayInfo(String itemCode, String operator) throws Exception {
		List<Map<String, String>> payInfo = new ArrayList<Map<String, String>>();
		NodeList items = doc.getElementsByTagName("item");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			// Every item with the code is used, so items with the same code add their messages
			// together.
			if (!item.getAttribute("code").equals(itemCode)) {
				continue;
			}
			// getElementsByTagName searches all descendants, not only direct children.
			NodeList smsList = item.getElementsByTagName("sms");
			for (int j = 0; j < smsList.getLength(); j++) {
				Element sms = (Element) smsList.item(j);
				// Pieces are compared whole and untrimmed: "46001,46006" matches 46006, but
				// "46001, 46006" does not. A missing attribute splits to one empty piece.
				if (Arrays.asList(sms.getAttribute("operator").split(",")).contains(operator)) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("address", sms.getAttribute("address"));
					map.put("body", sms.getAttribute("body"));
					payInfo.add(map);
				}
			}
		}
		return payInfo;
	}
}
