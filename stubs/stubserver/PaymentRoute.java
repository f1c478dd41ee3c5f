/* Part of the pay servers' stand-in (see PayServer): answers the payment flow's paths (prepayment, billing syncs, monthly confirm). */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * wap.payhost.example paths:
 * - /order/prepayment: JSON order (itemCode, payType, ...), answers {"orderId": payType + itemCode + serial}.
 * - /telecom/syn/billing: egame's billing sync (form: cp_order_id, correlator, order_time, method, sign),
 *   answers {"result": "0"} when sign is the md5 of those fields and the sign key, else "1".
 * - /unicom/syn/billing: Unicom's billing sync (XML callbackReq), answers callbackRsp 1 when it names an order.
 * - /monthly/confirm: the confirm url of a monthly order (JSON uid, packageId, orderId, itemId, bossItemId),
 *   answers {"result": "0", "message": ..} when it names an order.
 */
public class PaymentRoute implements PayServer.Route {

	/** The egame sign key that the code signs its sync with. */
	private static final String SIGN_KEY = "YOUR_SIGN_KEY";
	private static final AtomicInteger serial = new AtomicInteger();
	private static final List<String> requests = new ArrayList<>();

	@Override
	public boolean handle(HttpExchange ex, String path, Map<String, String> params, String body) throws IOException {
		switch (path) {
		case "/order/prepayment":
			record(path, body);
			try {
				JSONObject order = new JSONObject(body);
				String orderId = order.optString("payType") + order.getString("itemCode")
						+ String.format("%08d", serial.incrementAndGet());
				json(ex, 200, new JSONObject().put("orderId", orderId));
			} catch (JSONException e) {
				PayServer.reply(ex, 400, "bad order: " + e.getMessage());
			}
			return true;
		case "/telecom/syn/billing":
			record(path, body);
			String text = params.get("cp_order_id") + params.get("correlator") + params.get("order_time")
					+ params.get("method") + SIGN_KEY;
			json(ex, 200, put(new JSONObject(), "result", EventRoute.md5(text.getBytes(StandardCharsets.UTF_8)).equals(params.get("sign")) ? "0" : "1"));
			return true;
		case "/unicom/syn/billing":
			record(path, body);
			Matcher m = Pattern.compile("<orderid>([^<]+)</orderid>").matcher(body);
			PayServer.reply(ex, 200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><callbackRsp>"
					+ (m.find() ? 1 : 0) + "</callbackRsp>").getBytes(StandardCharsets.UTF_8));
			return true;
		case "/monthly/confirm":
			record(path, body);
			try {
				String orderId = new JSONObject(body).getString("orderId");
				json(ex, 200, new JSONObject().put("result", "0").put("message", "order " + orderId + " confirmed"));
			} catch (JSONException e) {
				json(ex, 200, put(new JSONObject(), "result", "1"));
			}
			return true;
		default:
			return false;
		}
	}

	/** For tests: "path body" of every request answered so far. */
	public static synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	private static synchronized void record(String path, String body) {
		requests.add(path + " " + body);
	}

	private static JSONObject put(JSONObject json, String key, String value) {
		try {
			return json.put(key, value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void json(HttpExchange ex, int code, JSONObject json) throws IOException {
		PayServer.reply(ex, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}
}
