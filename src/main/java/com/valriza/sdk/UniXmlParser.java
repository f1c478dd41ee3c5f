/*
 * Fills a callbackReq XML document from a map of field values. buildXml adds one child element
 * under the root for each name in FIELDS.
 */
package com.valriza.sdk;

import android.content.Context;

import com.valriza.CocosXmlParser;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * The Unicom billing sync body (data/&lt;filename&gt;): a callbackReq element with one child per
 * field.
 */
public class UniXmlParser extends CocosXmlParser {
	/**
	 * The element order follows this array, not the map's order; a field missing from the map is
	 * passed on to addElement as null.
	 */
	private static final String[] FIELDS = { "orderid", "ordertime", "cpid", "appid", "fid", "consumeCode", "payfee",
			"payType", "hRet", "status", "signMsg" };

	public UniXmlParser(Context context, String filename) {
		super(context, filename);
	}

	@Override
	protected void buildXml(Document doc, Map<String, String> map) {
		Element root = doc.addElement("callbackReq");
		for (String field : FIELDS) {
			addElement(root, field, map.get(field));
		}
	}
}
