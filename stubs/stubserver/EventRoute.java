/*
 * Part of the pay servers' stand-in (see PayServer): answers the event requests of the payment SDK
 * (/api/sdk/requestEvent, /api/sdk/uploadEvent on payment.sdkhost.example) and serves the custom
 * theme file that event 0001 names (/api/sdk/event/customtheme.co), a zip holding tiny_itemmapper.xml
 * with the theme SMS of the request's app that are offered on the request's mccmnc.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventRoute implements PayServer.Route {

	/** The theme SMS the backend keeps per app: app_id -> item code -> the mccmnc codes it is offered on. */
	private static final Map<String, Map<String, List<String>>> THEMES = Map.of("300000000001", Map.of("001", List.of("46009")));

	/** The address the theme's SMS go to. */
	public static final String THEME_ADDRESS = "10690000";

	/** The confirmation flags event 0001 carries; a test's own call may change them. */
	public static String needTwoConfirmationPay = "0";
	public static String needTwoConfirmationBack = "1";

	@Override
	public boolean handle(HttpExchange ex, String path, Map<String, String> params, String body) throws IOException {
		if (!path.equals("/api/sdk/requestEvent") && !path.equals("/api/sdk/uploadEvent")
				&& !path.equals("/api/sdk/event/customtheme.co")) {
			return false;
		}
		String appId = params.getOrDefault("app_id", "");
		String mccmnc = params.getOrDefault("mccmnc", "");
		try {
			if (path.endsWith("customtheme.co")) {
				PayServer.reply(ex, 200, "application/zip", theme(appId, mccmnc));
				return true;
			}
			JSONObject answer = new JSONObject().put("status", 0);
			if (path.equals("/api/sdk/requestEvent")) {
				String url = "http://payment.sdkhost.example/api/sdk/event/customtheme.co?app_id="
						+ URLEncoder.encode(appId, StandardCharsets.UTF_8) + "&mccmnc=" + URLEncoder.encode(mccmnc, StandardCharsets.UTF_8);
				JSONObject data = new JSONObject().put("url", url).put("md5", md5(theme(appId, mccmnc)))
						.put("needTwoConfirmationPay", needTwoConfirmationPay)
						.put("needTwoConfirmationBack", needTwoConfirmationBack);
				answer.put("events", new JSONArray().put(new JSONObject().put("event_id", "0001").put("data", data)));
			} else {
				answer.put("event_id", params.get("event_id")).put("uid", params.get("uid"));
			}
			PayServer.reply(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			PayServer.reply(ex, 400, "bad request: " + e.getMessage());
		}
		return true;
	}

	/** The theme zip for the app and mccmnc; the same request always gives the same bytes. */
	public static byte[] theme(String appId, String mccmnc) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<tiny_itemmapper>\n");
		for (Map.Entry<String, List<String>> offer : THEMES.getOrDefault(appId, Map.of()).entrySet()) {
			if (!offer.getValue().contains(mccmnc)) {
				continue;
			}
			String item = offer.getKey();
			xml.append("  <item code=\"").append(item).append("\">\n    <sms operator=\"").append(mccmnc)
					.append("\" address=\"").append(THEME_ADDRESS).append("\" body=\"TH").append(appId).append(item)
					.append("\"/>\n  </item>\n");
		}
		xml.append("</tiny_itemmapper>\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			ZipEntry entry = new ZipEntry("tiny_itemmapper.xml");
			entry.setTime(0);
			zip.putNextEntry(entry);
			zip.write(xml.toString().getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return out.toByteArray();
	}

	public static String md5(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
