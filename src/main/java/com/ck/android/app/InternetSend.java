/*
 * Builds signed, encoded payloads and sends requests to a fixed HTTPS API. get_JsonData signs a
 * field map using the static mSecret_key. That key is set by InitHelper.initSDK or by sendPost
 * itself. sendPost posts a payload string as json_data together with a freshly generated token,
 * and if_Success reads the reply's status field. sendGet is a separate GET that only waits for the
 * response code and discards the body.
 */
package com.ck.android.app;

import android.net.Uri;
import android.util.Log;

import com.ck.android.app.tools.Base64;
import com.ck.android.app.tools.Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class InternetSend {
	
	static int CONNECT_TIMEOUT = 10000;
	static int SOCKET_TIMEOUT = 10000;
	
	public static String mSecret_key;

	/**
	 * key按字典排序
	 * 
	 * @param map
	 * @return
	 */
	private static String encode_JsonData(HashMap<String, String> map) {

		// The keys are copied into a String array so they can be sorted into a fixed order before
		// signing.
		String[] keyarray = new String[map.size()];

		Object[] objectarray = map.keySet().toArray();
		for (int i = 0; i < objectarray.length; i++) {
			keyarray[i] = objectarray[i].toString();
		}

		// Key the array
		Arrays.sort(keyarray);

		StringBuffer result_data = new StringBuffer();
		// Values are joined in sorted-key order with no separators, so {b:"2", a:"1"} gives "12".
		for (int i = 0; i < keyarray.length; i++) {
			result_data.append(map.get(keyarray[i]));
		}

		String md5_string = Util.getMd5(result_data.toString());
		// sign = md5(md5(joined values) + mSecret_key), so mSecret_key must be set before this
		// runs.
		String sign = Util.getMd5(md5_string + mSecret_key);

		// This changes the caller's map. Because sign is added after hashing, it is not part of
		// its own input. Signing the same map a second time would include the old sign among the
		// joined values.
		map.put("sign", sign);

		return Util.ckEncode(Base64.encode(new JSONObject(map).toString()
				.getBytes()));

	}

	/**
	 * 用app_key、secret_key和当前时间生成token
	 * 
	 * @param app_key
	 * @param secret_key
	 * @param TimeStamp
	 * @return
	 */
	public static String getToken(String app_key, String secret_key,
			long TimeStamp) {
		// Uses the current time in seconds, not the TimeStamp argument.
		long now = System.currentTimeMillis()/1000;
		// Keeps the first 16 characters of md5(now + app_key + secret_key).
		String token = Util.getMd5(now + app_key + secret_key)
				.substring(0, 16);
		// Returns Base64 of "app_key.hash.now". For example, app_key "k" at now 100 gives "k.<16
		// chars>.100".
		return Base64.encode((app_key + "." + token + "." + now)
				.getBytes());
	}

	/**
	 * 获取加密后的JsonData
	 * 
	 * @param map
	 * @return
	 */
	public static String get_JsonData(HashMap<String, String> map) {
		return encode_JsonData(map);
	}

	/**
	 * 判断返回信息是否成功
	 * 
	 * @param result
	 * @return
	 */

	public static boolean if_Success(String result) {
		// Returns true only when the reply parses as JSON and its status field reads "ok". An
		// empty reply, an unparsable reply or a missing status all leave it false, because a
		// missing key makes json.get throw a JSONException that is swallowed here.
		boolean flag = false;
		if (!"".equals(result) && result != null){
		try {
			JSONObject json = new JSONObject(result);
			Object obj = json.get("status");
			if ("ok".equals(obj.toString())) {
				flag = true;
			}
		} catch (JSONException e) {
		}
		}
		return flag;
	}
	
	/**
	 * 发送Get请求日志
	 */
	public static void sendGet(String mod, String op,
			HashMap<String, String> params) {
		String[] keys = new String[params.size()];

		Object[] objectarray = params.keySet().toArray();
		for (int i = 0; i < objectarray.length; i++) {
			keys[i] = objectarray[i].toString();
		}
		StringBuffer result_data = new StringBuffer();
		result_data.append("https://u.pay.sdk-host.example/v5/"+mod+"/"+op+"?");
		// Parameters follow the map's iteration order and are neither sorted nor signed. Only
		// values are URI-encoded.
		for (int i = 0; i < keys.length; i++) {
			result_data.append(keys[i] + "=" + Uri.encode(params.get(keys[i])));
			result_data.append("&");
		}
		// Removes the trailing "&", or the "?" when params is empty.
		result_data.deleteCharAt(result_data.length() - 1);
		// Spaces can still appear in mod or op, which are not encoded.
		String requestUrl = result_data.toString().replace(" ","%20");

		URL url = null;
		try {
			url = new URL(requestUrl);
			final HttpURLConnection httpurl = (HttpURLConnection) url
					.openConnection();
			httpurl.setConnectTimeout(5000);
			httpurl.setUseCaches(false);
			httpurl.setRequestMethod("GET");
			// Asking for the response code forces the request to be sent. The body is never read,
			// and failures are only printed.
			httpurl.getResponseCode();
			httpurl.disconnect();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 外部调用
	 * 
	 * @param mod
	 * @param op
	 * @param params
	 * @return
	 */
	public static String sendPost(String app_key, String secret_key,
			String mod, String op, String params, String url_to, long TimeStamp,
			String switch_value) {
		// A switch value of "0" returns this literal string without any network call.
		if ("0".equals(switch_value)) {
			return "SWITCH IS OFF";
		} else {

			// This overwrites the static key that encode_JsonData uses for later signatures.
			InternetSend.mSecret_key = secret_key;

			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setIntParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECT_TIMEOUT);
			httpclient.getParams().setIntParameter(
					CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);

			HttpPost httppost;

			// url_to travels as an encoded query parameter, while token and json_data go in the
			// form body.
			if (!"".equals(url_to) && url_to != null) {
				httppost = new HttpPost(
						"https://u.pay.sdk-host.example/v5/" + mod + "/" + op + "?url_to="+Uri.encode(url_to));
			} else {
				httppost = new HttpPost("https://u.pay.sdk-host.example/v5/" + mod
						+ "/" + op);
			}

			// "0" is also returned for a non-200 status or an I/O error, so callers see the same
			// value for both.
			String sReturn = "0";
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				String token = getToken(app_key, secret_key,TimeStamp);
				
				Log.e("ck", "app_key : " + app_key);
				
				nameValuePairs.add(new BasicNameValuePair("token", token));
				nameValuePairs.add(new BasicNameValuePair("json_data", params));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					sReturn = EntityUtils.toString(response.getEntity());
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			// Each call creates its own client and shuts it down here.
			httpclient.getConnectionManager().shutdown();

			return sReturn;
		}

	}

}
