package com.valriza.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TinyItemMappingTest {

	@Test
	public void choosesTheMessagesOfTheItemForTheOperator() throws Exception {
		String xml = "<tiny_itemmapper>"
				+ "<item code=\"A\"><sms operator=\"46001,46006\" address=\"1\" body=\"a1\"/>"
				+ "<sms operator=\"46000\" address=\"2\" body=\"a2\"/><sms operator=\"46001\" address=\"3\" body=\"a3\"/></item>"
				+ "<item code=\"B\"><sms operator=\"46001\" address=\"4\" body=\"b1\"/></item>"
				+ "</tiny_itemmapper>";
		TinyItemMapping mapping = new TinyItemMapping(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

		List<Map<String, String>> a = mapping.getPayInfo("A", "46001");
		assertEquals(2, a.size());
		assertEquals("1", a.get(0).get("address"));
		assertEquals("a1", a.get(0).get("body"));
		assertEquals("a3", a.get(1).get("body"));
		assertEquals("a1", mapping.getPayInfo("A", "46006").get(0).get("body"));
		assertEquals("b1", mapping.getPayInfo("B", "46001").get(0).get("body"));
		assertEquals(0, mapping.getPayInfo("B", "46000").size());
		assertEquals(0, mapping.getPayInfo("C", "46001").size());
	}
}
