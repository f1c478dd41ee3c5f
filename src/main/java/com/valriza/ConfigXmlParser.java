/*
 * Reads test_config.xml through CocosXmlParser, whose constructor calls visit for each element.
 * visit keeps the trimmed text of the four known elements and ignores all others. ValriZaApi reads
 * getTestMode as a boolean.
 */
package com.valriza;

import android.content.Context;

import java.io.InputStream;

import org.dom4j.Element;

/**
 * @description test_config.xml: the test mode and where test requests go, e.g.
 * 
 *              <pre>
 * &lt;config&gt;
 *     &lt;testmode&gt;false&lt;/testmode&gt;
 *     &lt;testserver&gt;http://host:port&lt;/testserver&gt;
 *     &lt;newtestserver&gt;http://host:port&lt;/newtestserver&gt;
 *     &lt;paymode&gt;0&lt;/paymode&gt;
 * &lt;/config&gt;
 * </pre>
 * 
 *              A missing element gives null.
 */

public class ConfigXmlParser extends CocosXmlParser {

	// No initialisers: the values are set by visit() while the super constructor runs.
	private String testMode;
	private String testServer;
	private String newTestServer;
	private String payMode;

	/**
	 * Used for the opened asset stream; the third argument passed up is null.
	 */
	public ConfigXmlParser(Context context, InputStream inputStream) {
		super(context, inputStream, null);
	}

	/**
	 * ValriZaApi's fallback when the asset can't be opened.
	 */
	public ConfigXmlParser(Context context, String filename) {
		super(context, filename);
	}

	@Override
	protected void visit(Element ele) {
		String name = ele.getName();
		// If an element repeats, the last one visited sets the value.
		if ("testmode".equals(name)) {
			testMode = ele.getTextTrim();
		} else if ("testserver".equals(name)) {
			testServer = ele.getTextTrim();
		} else if ("newtestserver".equals(name)) {
			newTestServer = ele.getTextTrim();
		} else if ("paymode".equals(name)) {
			payMode = ele.getTextTrim();
		}
	}

	String getTestMode() {
		return testMode;
	}

	String getTestServer() {
		return testServer;
	}

	String getNewTestServer() {
		return newTestServer;
	}

	public String getPayMode() {
		return payMode;
	}
}
