/*
 * Reads and writes the SDK version file through CocosXmlParser. visit picks up sdk_version while
 * the super constructor parses, buildXml lays out a new document from a map, and setVersion
 * updates both the field and the file's element.
 */
package com.valriza;

import android.content.Context;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * @description data/sdk_info.xml: the version of the SDK that the app carries.
 * 
 *              <pre>
 * &lt;sdk_info&gt;&lt;sdk_version&gt;...&lt;/sdk_version&gt;&lt;/sdk_info&gt;
 * </pre>
 */

public class SdkVerXmlParser extends CocosXmlParser {

	// No initialiser: the value is set by visit() while the super constructor runs.
	private String version;

	SdkVerXmlParser(Context context, String filename) {
		super(context, filename);
	}

	@Override
	protected void buildXml(Document doc, Map<String, String> map) {
		Element root = doc.addElement("sdk_info");
		// Only the map's sdk_version key is used.
		addElement(root, "sdk_version", map.get("sdk_version"));
	}

	@Override
	protected void visit(Element ele) {
		if ("sdk_version".equals(ele.getName())) {
			version = ele.getTextTrim();
		}
	}

	String getVersion() {
		return version;
	}

	void setVersion(String version) {
		this.version = version;
		// The field is set first, so getVersion returns the new value right away.
		setElement(version, "sdk_version");
	}
}
