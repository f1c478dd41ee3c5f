/*
 * Tests InternetSend's HTTP calls, token and signing against PayServer; setUp starts the server
 * before each test and sets the secret that InternetSend signs with. The main test covers the
 * switch-off answer, a signed order, a wrong secret, a logged GET and the answer when the server
 * is down. The other tests check the token's parts, the order data's signature and how if_Success
 * reads answers.
 */
package com.ck.android.app;

import static org.junit.Assert.*;

import com.ck.android.app.tools.Util;

import java.util.Base64;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.PayLibRoute;
import stubserver.PayServer;

@RunWith(ApacheHttpRunner.class)
public class InternetSendTest {

	/**
	 * The same pair is used both for requests and for recomputing expected hashes.
	 */
	private static final String KEY = "YOUR_APP_ID", SECRET = "YOUR_APP_SECRET";

	@Before
	public void setUp() throws Exception {
		PayServer.start();
		InternetSend.mSecret_key = SECRET;
	}

	/**
	 * A fixed time and extra make the signature checked in signIsOverValuesBySortedKey
	 * reproducible.
	 */
	private static HashMap<String, String> order(String payCode) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pay_code", payCode);
		map.put("app_key", KEY);
		map.put("time", "1700000000");
		map.put("extra", "x");
		return map;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	@Test
	public void talksToTheStandInServer() throws Exception {
		// With "0" as the last argument the answer is the text SWITCH IS OFF; the calls that reach
		// the server pass "1".
		assertEquals("SWITCH IS OFF", InternetSend.sendPost(KEY, SECRET, "pay", "order", "", "", now(), "0"));

		// the stand-in answers the pay library over HTTPS only
		String answer = InternetSend.sendPost(KEY, SECRET, "pay", "order", InternetSend.get_JsonData(order("777")), "", now(), "1");
		assertTrue(answer, InternetSend.if_Success(answer));
		// The echoed order must carry the pay code that was sent, quoted, in its order field.
		assertTrue(answer, new JSONObject(answer).getString("order").contains("pay_code=\"777\""));

		// The same request signed with another secret must not come back as a success.
		String bad = InternetSend.sendPost(KEY, "wrong", "pay", "order", InternetSend.get_JsonData(order("777")), "", now(), "1");
		assertFalse(bad, InternetSend.if_Success(bad));

		InternetSend.sendGet("log", "pay", order("778"));
		// The server's request log shows the GET went to /v5/log/pay with the pay code in the
		// query; the log is printed when the check fails.
		assertTrue(PayLibRoute.REQUESTS.toString(), PayLibRoute.REQUESTS.stream().anyMatch(
				r -> r.startsWith("GET /v5/log/pay?") && r.contains("pay_code=778")));

		// With the server stopped, sendPost answers "0"; finally starts it again even when that
		// assertion fails.
		PayServer.stop();
		try {
			assertEquals("0", InternetSend.sendPost(KEY, SECRET, "pay", "order", "", "", now(), "1"));
		} finally {
			PayServer.start();
		}
	}

	@Test
	public void tokenIsKeyHashAndTime() {
		// The token decodes to three dot-separated parts: the key, a 16-character hash and the
		// time in seconds.
		String[] token = new String(Base64.getDecoder().decode(InternetSend.getToken(KEY, SECRET, 0))).split("\\.");
		assertEquals(KEY, token[0]);
		// A 5-second difference is allowed, because getToken takes its own reading of the time.
		assertEquals(now(), Long.parseLong(token[2]), 5);
		// The hash part is the first 16 hex digits of md5(time + key + secret).
		assertEquals(Util.getMd5(token[2] + KEY + SECRET).substring(0, 16), token[1]);
	}

	@Test
	public void signIsOverValuesBySortedKey() throws Exception {
		String data = InternetSend.get_JsonData(order("5"));
		// URL-safe Base64 without padding, so no +, / or = may appear.
		assertFalse(data, data.matches(".*[+/=].*"));
		JSONObject json = new JSONObject(new String(Base64.getUrlDecoder().decode(data)));
		// app_key, extra, pay_code, time
		String sorted = KEY + "x" + "5" + "1700000000";
		// Expected sign: the ordered values joined and hashed, then hashed again with the secret
		// appended.
		assertEquals(Util.getMd5(Util.getMd5(sorted) + SECRET), json.getString("sign"));
		assertEquals("5", json.getString("pay_code"));
	}

	@Test
	public void ifSuccessWantsStatusOk() {
		assertTrue(InternetSend.if_Success("{\"status\":\"ok\"}"));
		assertFalse(InternetSend.if_Success("{\"status\":\"error\"}"));
		// Text that is not JSON, the switch-off answer and empty text all give false rather than
		// throwing.
		assertFalse(InternetSend.if_Success("not json"));
		assertFalse(InternetSend.if_Success("SWITCH IS OFF"));
		assertFalse(InternetSend.if_Success(""));
	}
}
