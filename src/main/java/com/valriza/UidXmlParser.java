/*
 * Keeps the device uid in the uid file. The super constructor parses the file, and visit fills the
 * fields. If no uid was found, the constructor generates one with GUID and records the current
 * time, then writes both to the file, so later runs read the same uid.
 */
package com.valriza;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * @description data/uid_info.xml: the device's uid and the time (ms) it was generated. When the
 *              file has no uid, one is generated and saved.
 * 
 *              <pre>
 * &lt;uid_info&gt;&lt;uid&gt;...&lt;/uid&gt;&lt;uid_time&gt;...&lt;/uid_time&gt;&lt;/uid_info&gt;
 * </pre>
 */

public class UidXmlParser extends CocosXmlParser {

	// No initialisers: the values are set by visit() while the super constructor runs.
	private String uid;
	private String uidTime;

	UidXmlParser(Context context, String filename) {
		super(context, filename);
		// The super constructor has already parsed and visited by now, so uid holds the saved
		// value; null or empty means nothing was saved.
		if (TextUtils.isEmpty(uid)) {
			uid = GUID.generateUID(context);
			// Milliseconds since the epoch, stored as text.
			uidTime = String.valueOf(System.currentTimeMillis());
			Map<String, String> data = new HashMap<String, String>();
			data.put("uid", uid);
			data.put("uid_time", uidTime);
			// The map's keys are the ones buildXml reads.
			createXml(data);
		}
	}

	@Override
	protected void buildXml(Document doc, Map<String, String> map) {
		Element root = doc.addElement("uid_info");
		addElement(root, "uid", map.get("uid"));
		addElement(root, "uid_time", map.get("uid_time"));
	}

	@Override
	protected void visit(Element ele) {
		if ("uid".equals(ele.getName())) {
			uid = ele.getTextTrim();
		} else if ("uid_time".equals(ele.getName())) {
			uidTime = ele.getTextTrim();
		}
	}

	String getUid() {
		return uid;
	}

	String getUidTime() {
		return uidTime;
	}
}
