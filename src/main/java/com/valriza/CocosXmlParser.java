/*
 * Loads an XML document from a stream, optionally decrypted with a key, or from a named file in a
 * data folder. It then walks every element and attribute through overridable visit hooks.
 * Subclasses supply content by overriding those hooks and buildXml(Document, Map); createXml and
 * setElement write the current document back to the named file as pretty-printed UTF-8. The doc
 * field is shared state: each load, parse or build replaces it, and later reads and writes use
 * whatever it last held.
 */
package com.valriza;

import android.content.Context;
import android.text.TextUtils;

import com.valriza.util.FileUtil;
import com.valriza.util.PBAESUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.VisitorSupport;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * @description XML解析文件类
 */

public class CocosXmlParser {

	/**
	 * Forwards dom4j visitor callbacks to the outer protected hooks, so subclasses see each
	 * element and attribute as the document is traversed.
	 */
	private class XmlVisitor extends VisitorSupport {

		@Override
		public void visit(Attribute attr) {
			CocosXmlParser.this.visit(attr);
		}

		@Override
		public void visit(Element ele) {
			CocosXmlParser.this.visit(ele);
		}
	}

	protected Context context;

	protected Document doc;

	/**
	 * Stays null when the object is built from a stream, so createXml then returns without
	 * writing.
	 */
	private String filename;

	private static final int BUFFER_SIZE = 1024;

	/**
	 * A null stream throws before any field is set; a null or empty key means the stream is parsed
	 * as plain XML.
	 */
	public CocosXmlParser(Context context, InputStream inputStream, String key) {
		if (inputStream == null) {
			throw new RuntimeException("InputStream is null!");
		}
		this.context = context;
		loadXml(inputStream, key);
	}

	/**
	 * Loads without a key, so a named file is always read as plain XML.
	 */
	public CocosXmlParser(Context context, String filename) {
		this.context = context;
		if (filename == null) {
			throw new RuntimeException("FileName is null!");
		}
		this.filename = filename;
		loadXml(filename, null);
	}

	/**
	 * On a parse error the field keeps its earlier value, and null is returned, so nothing is written.
	 */
	private Document buildXml(String str) {
		try {
			doc = DocumentHelper.parseText(str);
			doc.setXMLEncoding("UTF-8");
		} catch (DocumentException e) {
			return null;
		}
		return doc;
	}

	/**
	 * The base buildXml(Document, Map) adds nothing, so unless a subclass overrides it, this
	 * yields an empty document that still replaces doc.
	 */
	private Document buildXml(Map<String, String> map) {
		doc = DocumentHelper.createDocument();
		if (doc != null) {
			doc.setXMLEncoding("UTF-8");
		}
		buildXml(doc, map);
		return doc;
	}

	private void createXml(Document doc) {
		if (TextUtils.isEmpty(filename)) {
			return;
		}

		if (doc == null) {
			return;
		}

		try {
			final FileUtil fileUtil = new FileUtil(context, "data/");
			final OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding("UTF-8");
			// Together these settings put each element on its own line with no indentation and
			// trim whitespace around text.
			format.setIndent(false);
			format.setNewlines(true);
			format.setTrimText(true);
			final XMLWriter writer = new XMLWriter(new FileWriter((fileUtil
					.getFile(filename, true))), format);
			writer.write(doc);
			writer.close();
		} catch (Exception e) {
			LogTag.error("createXml error: ", e);
		}
	}

	private String decryptionMapperFile(InputStream is, String key)
			throws Exception {
		// 通过密钥解析数据
		String result = PBAESUtils.decrypt(key, readText(is));
		return result;
	}

	// 得到文件
	private String readText(InputStream in) throws IOException {

		ByteArrayOutputStream temp = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		int length = 0;

		while ((length = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
			temp.write(buffer, 0, length);
			temp.flush();
		}

		if (in != null) {
			in.close();
		}
		return temp.toString();
	}

	/**
	 * With a key, the whole stream is decrypted and the text parsed. If decryption returns empty,
	 * the original stream, already read to its end and closed by readText, is used as input
	 * instead. On any failure the warning is logged and doc keeps its earlier value, which is
	 * returned.
	 */
	private Document getDocument(InputStream inputStream, String key) {
		try {
			InputStream xmlIn = inputStream;
			if (!TextUtils.isEmpty(key)) {
				String content = decryptionMapperFile(inputStream, key);
				if (!TextUtils.isEmpty(content)) {
					xmlIn = new ByteArrayInputStream(content.getBytes());
				}
			}
			SAXReader reader = new SAXReader();
			doc = reader.read(xmlIn);
		} catch (Exception e) {
			LogTag.warn("getDocument error: " + e);
		} finally {
			// The original stream is always closed here, including after readText has closed it.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
			}
		}
		return doc;
	}

	private void loadXml(InputStream inputStream, String key) {

		// Visitor hooks run only when a document was obtained; a failed first load leaves doc null
		// and nothing is visited.
		doc = getDocument(inputStream, key);

		if (doc != null) {
			doc.accept(new XmlVisitor());
		}
	}

	private void loadXml(String filename, String key) {
		FileUtil fileUtil = new FileUtil(context, "data/");
		File file = fileUtil.getFile(filename);

		// If the file is missing, the stream stays null and getDocument's catch absorbs the
		// resulting failure, so no document is loaded.
		BufferedInputStream inputStream = null;
		try {
			inputStream = new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
		}
		loadXml(inputStream, key);
	}

	protected Element addElement(Element node, String parent) {
		return addElement(node, parent, null);
	}

	/**
	 * Adds nothing and returns null when node is null or the name is empty; an empty value adds
	 * the element without text.
	 */
	protected Element addElement(Element node, String parent, String value) {
		Element e = null;
		if ((node != null) && (!TextUtils.isEmpty(parent))) {
			e = node.addElement(parent);
			if (!TextUtils.isEmpty(value)) {
				e.setText(value);
			}
		}
		return e;
	}

	/**
	 * Hook for subclasses to fill a fresh document from the map; the base does nothing.
	 */
	protected void buildXml(Document doc, Map<String, String> map) {

	}

	public void createXml(String value) {
		createXml(buildXml(value));
	}

	public void createXml(Map<String, String> map) {
		createXml(buildXml(map));
	}

	public String getXmlBody() {
		return getXmlBody(null);
	}

	/**
	 * Returns the saved file's text from disk rather than serializing doc, so unsaved in-memory
	 * changes are not reflected. A null doc or any read failure returns null.
	 */
	public String getXmlBody(String errorValue) {
		if (doc == null) {
			return null;
		}

		final BufferedReader reader;
		final StringWriter writer;
		InputStream inputStream = null;
		try {
			FileUtil fileUtil = new FileUtil(context, "data/");
			File file = fileUtil.getFile(filename, false);
			inputStream = new FileInputStream(file);
			reader = new BufferedReader(new InputStreamReader(inputStream,
					"UTF-8"));
			char[] buffer = new char[BUFFER_SIZE];
			int n;
			writer = new StringWriter();
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
			return writer.toString();
		} catch (Exception e) {
			return null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public File getXmlFile() {
		FileUtil fileUtil = new FileUtil(context, "data/");
		File file = fileUtil.getFile(filename);
		return file;
	}

	protected void setElement(String value, String param) {
		if (doc != null) {
			// Only direct children of the root are scanned, and every child whose name equals
			// param gets the new text; deeper elements are untouched.
			Element e = doc.getRootElement();
			@SuppressWarnings("unchecked")
			Iterator<Element> iterator = e.elementIterator();
			while (iterator.hasNext()) {
				e = iterator.next();
				String name = e.getName();
				if (param.equals(name)) {
					e.setText(value);
				}
			}
		}
		// Runs even when doc is null, where createXml returns early without writing.
		createXml(doc);
	}

	/**
	 * Called for each attribute while a loaded document is traversed; the base ignores it.
	 */
	protected void visit(Attribute attr) {

	}

	protected void visit(Element ele) {

	}
}
