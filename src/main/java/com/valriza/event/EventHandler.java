/*
 * Asks the backend for pending events by posting the app id, channel, version, uid, package name
 * and operator as request type 200. Each event in the JSON answer becomes an EventEntry. The entry
 * goes to every registered listener in turn and is then acknowledged with a type-201 post that
 * reuses the same parameters plus its event_id. Only listeners registered by the time the answer
 * arrives see its events.
 */
package com.valriza.event;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valriza.IAppInfo;
import com.valriza.LogTag;
import com.valriza.framework.CocosInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the app's events from the backend (CocosHttpClient type 200, /requestEvent), hands each
 * to the registered listeners and then reports it as handled (type 201, /uploadEvent).
 * The answer of /requestEvent: {"events":[{"event_id":"0001","data":{"url":..,"md5":..}}]}.
 */
public class EventHandler {

	public interface EventListener {
		void onEventSuccess(EventEntry entry);
	}

	private final CocosInterface ccInc;
	/**
	 * Listeners in registration order; every event is delivered to all of them.
	 */
	private final List<EventListener> listeners = new ArrayList<EventListener>();

	public EventHandler(CocosInterface ccInc) {
		this.ccInc = ccInc;
	}

	public void registerListener(EventListener listener) {
		listeners.add(listener);
	}

	public void requestEvent() {
		final RequestParams rp = new RequestParams();
		IAppInfo appInfo = ccInc.getAppInfo();
		rp.put("app_id", appInfo.getAppId());
		rp.put("app_channel", appInfo.getAppChannel());
		rp.put("app_version", appInfo.getAppVersion());
		rp.put("uid", ccInc.getUid());
		rp.put("package", ccInc.getActivity().getPackageName());
		rp.put("mccmnc", ccInc.getOperator());
		// The handler runs asynchronously once the HTTP client has a response.
		ccInc.getHttpClient().post(200, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				// Any parse error ends the whole loop: events already handled stay delivered and
				// acknowledged, and later ones are dropped.
				try {
					JSONArray events = new JSONObject(new String(body)).getJSONArray("events");
					for (int i = 0; i < events.length(); i++) {
						JSONObject event = events.getJSONObject(i);
						JSONObject data = event.getJSONObject("data");
						Map<String, Object> map = new HashMap<String, Object>();
						Iterator<String> keys = data.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							// getString turns every data value into text, so numbers and booleans
							// reach listeners as strings.
							map.put(key, data.getString(key));
						}
						EventEntry entry = new EventEntry(event.getString("event_id"), map);
						for (EventListener listener : listeners) {
							listener.onEventSuccess(entry);
						}
						uploadEvent(rp, entry);
					}
				} catch (Exception e) {
					LogTag.error("request event error: ", e);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				LogTag.debug("request event fail[%d]", statusCode);
			}
		});
	}

	private void uploadEvent(RequestParams rp, EventEntry entry) {
		// event_id is put into the request's own parameter object, so each event overwrites the
		// previous value.
		rp.put("event_id", entry.getEventId());
		ccInc.getHttpClient().post(201, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				LogTag.debug("upload event %s done", entry.getEventId());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				LogTag.debug("upload event %s fail[%d]", entry.getEventId(), statusCode);
			}
		});
	}
}
