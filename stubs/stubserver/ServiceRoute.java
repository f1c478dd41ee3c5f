/*
 * Part of the pay servers' stand-in (see PayServer): answers the paths that ValriZaService and
 * CocosHttpClient call for the service, on payment.sdkhost.example under /api/sdk:
 * - /syncSdkInfo (appinfo, uid, mccmnc): echoes the app's fields and the uid, with the sdk type of
 *   the SIM's operator (mccmnc 46000/02/07 -> 1, 46001/06/09 -> 103, 46003/05/11 -> 201, else 256)
 *   and a switch time in seconds.
 * - /config (appinfo, uid, mccmnc): the same sdk type for the app; /switchtime (uid): the switch
 *   time; /updateresult, /switchresult: acknowledged.
 * - /upload (uptype with log or deviceinfo): acknowledged when the data decrypts with the service's
 *   log key, else 400.
 * - /uploadCrashInfo (exception, sdkversion, crashtime, ...), /postPayType (appinfo, result,
 *   updatetime, uid), /exit (appinfo, uid, entertime, exittime, interval): acknowledged when the
 *   fields are there, else 400.
 * - /customtheme (appinfo, uid, mccmnc, md5): no theme without an operator (an empty answer, so the
 *   app deletes its copy); {"status":0} when the app's md5 is the current theme's; otherwise the url
 *   and md5 of the theme file that EventRoute serves.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.valriza.util.PBAESUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceRoute implements PayServer.Route {

	private static final String PREFIX = "/api/sdk";

	/** The key the service encrypts its logs with. */
	private static final String LOG_KEY = "AES_KEY_PLACEHOLDER";

	/** The switch time (seconds) the backend hands out. */
	private static final int SWITCH_TIME = 3600;

	/** Every request handled: its params plus "path", for tests. */
	public static final List<Map<String, String>> REQUESTS = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	@Override
	public boolean handle(HttpExchange ex, String path, Map<String, String> params, String body) throws IOException {
		if (!path.startsWith(PREFIX + "/")) {
			return false;
		}
		String op = path.substring(PREFIX.length());
		switch (op) {
		case "/syncSdkInfo":
		case "/config":
		case "/switchtime":
		case "/updateresult":
		case "/switchresult":
		case "/upload":
		case "/uploadCrashInfo":
		case "/postPayType":
		case "/exit":
		case "/customtheme":
			break;
		default:
			return false;
		}
		Map<String, String> record = new HashMap<>(params);
		record.put("path", op);
		REQUESTS.add(record);
		try {
			JSONObject answer = answer(op, params);
			if (answer == null) {
				PayServer.reply(ex, 400, "bad request: " + op);
			} else {
				PayServer.reply(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			PayServer.reply(ex, 400, "bad request: " + e.getMessage());
		}
		return true;
	}

	/** The answer for op, null for a request that lacks what op needs. */
	private static JSONObject answer(String op, Map<String, String> p) throws JSONException {
		String mccmnc = p.getOrDefault("mccmnc", "");
		switch (op) {
		case "/syncSdkInfo":
		case "/config": {
			JSONObject app = new JSONObject(p.getOrDefault("appinfo", "{}"));
			JSONObject answer = new JSONObject();
			for (String key : new String[] { "app_id", "app_channel", "app_version", "province" }) {
				answer.put(key, app.optString(key));
			}
			answer.put("uid", p.getOrDefault("uid", ""));
			answer.put("sdk", sdkType(mccmnc));
			if (op.equals("/syncSdkInfo")) {
				answer.put("switchtime", SWITCH_TIME);
			}
			return answer;
		}
		case "/switchtime":
			return new JSONObject().put("uid", p.getOrDefault("uid", "")).put("switchtime", SWITCH_TIME);
		case "/updateresult":
		case "/switchresult":
			return new JSONObject().put("status", 0);
		case "/upload": {
			String data = p.containsKey("log") ? p.get("log") : p.get("deviceinfo");
			try {
				PBAESUtils.decrypt(LOG_KEY, data);
			} catch (Exception e) {
				return null;
			}
			return new JSONObject().put("status", 0).put("uptype", p.get("uptype"));
		}
		case "/uploadCrashInfo":
			return has(p, "exception", "crashtime") ? new JSONObject().put("status", 0) : null;
		case "/postPayType":
			return has(p, "appinfo", "result") ? new JSONObject().put("status", 0).put("result", p.get("result")) : null;
		case "/exit":
			return has(p, "entertime", "exittime", "interval") ? new JSONObject().put("status", 0) : null;
		case "/customtheme": {
			if (mccmnc.isEmpty()) {
				return new JSONObject();
			}
			String appId = new JSONObject(p.getOrDefault("appinfo", "{}")).optString("app_id");
			String md5;
			try {
				md5 = EventRoute.md5(EventRoute.theme(appId, mccmnc));
			} catch (IOException e) {
				return null;
			}
			if (md5.equalsIgnoreCase(p.getOrDefault("md5", ""))) {
				return new JSONObject().put("status", 0);
			}
			String url = "http://payment.sdkhost.example/api/sdk/event/customtheme.co?app_id="
					+ URLEncoder.encode(appId, StandardCharsets.UTF_8) + "&mccmnc=" + URLEncoder.encode(mccmnc, StandardCharsets.UTF_8);
			return new JSONObject().put("url", url).put("md5", md5);
		}
		default:
			return null;
		}
	}

	private static boolean has(Map<String, String> p, String... keys) {
		for (String key : keys) {
			if (p.getOrDefault(key, "").isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/** The payment SDK type for the SIM's operator. */
	private static int sdkType(String mccmnc) {
		switch (mccmnc) {
		case "46000":
		case "46002":
		case "46007":
			return 1;
		case "46001":
		case "46006":
		case "46009":
			return 103;
		case "46003":
		case "46005":
		case "46011":
			return 201;
		default:
			return 256;
		}
	}
}
