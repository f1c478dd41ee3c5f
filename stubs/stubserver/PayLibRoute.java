/*
 * Part of the pay servers' stand-in (see PayServer): answers the pay library's /v5/<mod>/<op> paths on
 * u.pay.sdk-host.example, over HTTPS only. A POST carries token (Base64 of app_key.md5(time+app_key+secret)[0,16].time)
 * and json_data (ckEncode'd Base64 of the JSON fields plus their sign, md5(md5(values by sorted key)+secret));
 * both are checked against the secret of the app, and op "order" answers an order naming the pay code.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class PayLibRoute implements PayServer.Route {

	/** The apps this stand-in knows (app_key -> secret): the demo app's keys. */
	private static final Map<String, String> APPS = Map.of("YOUR_APP_ID", "YOUR_APP_SECRET");

	/** Every request line received ("GET /v5/mod/op?query"), for tests. */
	public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());

	private static final AtomicInteger ORDERS = new AtomicInteger();

	@Override
	public boolean handle(HttpExchange ex, String path, Map<String, String> params, String body) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		String[] parts = path.split("/");
		if (!(ex instanceof HttpsExchange) || host == null || !host.startsWith("u.pay.sdk-host.example") || parts.length != 4 || !"v5".equals(parts[1])) {
			return false;
		}
		String mod = parts[2];
		String op = parts[3];
		REQUESTS.add(ex.getRequestMethod() + " " + ex.getRequestURI());
		try {
			JSONObject answer = new JSONObject();
			if ("GET".equals(ex.getRequestMethod())) {
				answer.put("status", "ok").put("mod", mod).put("op", op).put("params", new JSONObject(params));
			} else {
				answer = post(mod, op, params);
			}
			PayServer.reply(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			PayServer.reply(ex, 400, "bad request: " + e.getMessage());
		}
		return true;
	}

	private static JSONObject post(String mod, String op, Map<String, String> params) throws JSONException {
		String[] token = new String(Base64.getDecoder().decode(params.getOrDefault("token", "")), StandardCharsets.UTF_8).split("\\.");
		if (token.length != 3 || !APPS.containsKey(token[0])) {
			return error("unknown app");
		}
		String appKey = token[0];
		String secret = APPS.get(appKey);
		if (!md5(token[2] + appKey + secret).substring(0, 16).equals(token[1])) {
			return error("bad token");
		}
		JSONObject data;
		try {
			data = new JSONObject(new String(Base64.getUrlDecoder().decode(params.getOrDefault("json_data", "")), StandardCharsets.UTF_8));
		} catch (IllegalArgumentException | JSONException e) {
			return error("bad json_data");
		}
		TreeMap<String, String> fields = new TreeMap<String, String>();
		for (Iterator<String> keys = data.keys(); keys.hasNext();) {
			String key = keys.next();
			fields.put(key, data.getString(key));
		}
		String sign = fields.remove("sign");
		if (!md5(md5(String.join("", fields.values())) + secret).equals(sign)) {
			return error("bad sign");
		}
		JSONObject answer = new JSONObject().put("status", "ok").put("mod", mod).put("op", op);
		if ("order".equals(op)) {
			if (!fields.containsKey("pay_code")) {
				return error("no pay_code");
			}
			String tradeNo = token[2] + String.format("%04d", ORDERS.incrementAndGet());
			answer.put("order", "out_trade_no=\"" + tradeNo + "\"&app_key=\"" + appKey + "\"&pay_code=\""
					+ fields.get("pay_code") + "\"&extra=\"" + fields.getOrDefault("extra", "") + "\"");
		}
		return answer;
	}

	private static JSONObject error(String msg) throws JSONException {
		return new JSONObject().put("status", "error").put("msg", msg);
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
