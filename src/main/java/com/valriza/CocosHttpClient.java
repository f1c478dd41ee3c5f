/*
 * Wraps the async HTTP library. It turns either a numeric request type or a relative path into an
 * absolute URL, and it sends requests through a client built fresh for each call with the
 * configured connection limit and timeout. A test configuration, read from an asset or else by
 * file name, can redirect URLs to test servers and turn on verbose logging when its test mode
 * parses as true. Some overloads log and swallow errors; the type-based post and the path-based
 * post with params do not.
 */
package com.valriza;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * @description 网络通讯
 */

public class CocosHttpClient {

	// http 请求事件标识
	private static final int m_UPLOAD_TYPE_LOG = 0; // 崩溃日志
	private static final int m_UPLOAD_TYPE_UID = 1; // uid数据
	private static final int m_UPLOAD_TYPE_ACTIVE_USER = 2; // 活动用户
	private static final int m_UPLOAD_TYPE_FIRST_ACTIVE = 3; // 每个月首次激活
	private static final int m_UPLOAD_TYPE_ERROR = 4; // 计费异常信息

	private int timeout;

	private int maxConnections;

	private ConfigXmlParser parser;

	private AsyncHttpClient asyncHttpClient;

	public CocosHttpClient(final Context context, final int maxConnections,
			final int timeout) {
		this.maxConnections = maxConnections;
		this.timeout = timeout;
		try {
			InputStream inputStream = context.getResources().getAssets()
					.open("test_config.xml");
			// If the asset cannot be opened, the parser is built from the same name through its
			// file-name constructor instead.
			parser = new ConfigXmlParser(context, inputStream);
		} catch (IOException e) {
			parser = new ConfigXmlParser(context, "test_config.xml");
		}
	}

	/**
	 * Test mode wins only when the setting parses as true (case-insensitive "true"; anything else,
	 * including null, is false) and a test server is set. The test server plus "/api/sdk" is then
	 * used for any type, even unlisted ones. Parser exceptions are swallowed, falling through to
	 * the fixed mapping.
	 */
	private String getAbsoluteUrl(final int type, final String url) {
		String absoluteUrl = null;

		try {
			if (Boolean.parseBoolean(parser.getTestMode())
					&& !TextUtils.isEmpty(parser.getTestServer())) {
				absoluteUrl = parser.getTestServer() + "/api/sdk" + url;
				LogTag.verbose("absolute url: " + absoluteUrl);
				return absoluteUrl;
			}
		} catch (Exception e) {
		}

		// Every type that post(int, ...) maps is listed here; any other type, for example 11,
		// yields null.
		switch (type) {
		case 0: // 获取配置信息
		case 1: // 生成物品订单
		case 2: // 刷新订单
		case 3: // 机开情况下切倒计时时间
		case 4: // 上报倒计时结果标支付方式
		case 5: // 崩溃日志
		case 6: // uid数据
		case 7: // 活动用户
		case 8: // 支付返回结果更新
		case 9: // 每个月首次激活
		case 10: // 计费异常信息
		case 12: // 拉取自定义支付界面
		case 100: // 同步服务端SDK信息
		case 101: // 异常上报异常现场
		case 102: // 其它异常
		case 103: // 退出上报
		case 200: // 获取事件服务器地址
		case 201: // 提交事件
			absoluteUrl = "http://payment.sdkhost.example/api/sdk" + url;
			try {
				if (Boolean.parseBoolean(parser.getTestMode())) {
					LogTag.verbose("absolute url: " + absoluteUrl);
				}
			} catch (Exception e) {
			}
			break;

		default:
			absoluteUrl = null;
			break;
		}

		return absoluteUrl;
	}

	/**
	 * Serves the path-based overloads. A new test server is prefixed directly, without the
	 * "/api/sdk" segment used by the type-based variant; otherwise the second production base is
	 * used.
	 */
	private String getAbsoluteUrl(final String url) {
		String absoluteUrl;
		try {
			if (Boolean.parseBoolean(parser.getTestMode()) && !TextUtils.isEmpty(parser.getNewTestServer())) {
				absoluteUrl = parser.getNewTestServer() + url;
				LogTag.verbose("absolute url: " + absoluteUrl);
				return absoluteUrl;
			}
		} catch (Exception e) {
		}

		absoluteUrl = "http://wap.payhost.example" + url;
		try {
			if (Boolean.parseBoolean(parser.getTestMode())) {
				LogTag.verbose("absolute url: " + absoluteUrl);
			}
		} catch (Exception e) {
		}
		return absoluteUrl;
	}

	public void get(final Context context, final String url,
			final RequestParams params, final AsyncHttpResponseHandler request) {
		get(context, null, url, params, request);
	}

	/**
	 * The url is passed through unresolved, unlike get(String, ...), so callers of the Context
	 * overloads must supply a full URL.
	 */
	public void get(final Context context, final String contentType,
			final String url, final RequestParams params,
			final AsyncHttpResponseHandler request) {
		try {
			if (Boolean.parseBoolean(parser.getTestMode())) {
				LogTag.verbose("get[%s]", url);
			}
			getAsyncHttpClient(contentType).get(context, url, params, request);
		} catch (Exception e) {
			LogTag.error("http get error: ", e);
		}
	}

	public void get(final String url, final RequestParams params,
			final AsyncHttpResponseHandler request) {
		try {
			if (Boolean.parseBoolean(parser.getTestMode())) {
				LogTag.verbose("get[%s]: %s", url, params);
			}
			// The relative path is resolved by getAbsoluteUrl(String) before sending; exceptions
			// are logged, not thrown.
			getAsyncHttpClient().get(getAbsoluteUrl(url), params, request);
		} catch (Exception e) {
			LogTag.error("http get error: ", e);
		}
	}

	public AsyncHttpClient getAsyncHttpClient() {
		return getAsyncHttpClient(null);
	}

	/**
	 * Replaces the field on every call, so each request gets its own client and no headers carry
	 * over from earlier requests; Content-Type is added only when non-empty.
	 */
	public AsyncHttpClient getAsyncHttpClient(final String contentType) {
		asyncHttpClient = new AsyncHttpClient();
		asyncHttpClient.setMaxConnections(maxConnections);
		asyncHttpClient.setTimeout(timeout);
		if (!TextUtils.isEmpty(contentType)) {
			asyncHttpClient.addHeader("Content-Type", contentType);
		}
		return asyncHttpClient;
	}

	/**
	 * Upload types add an uptype parameter to the caller's params before posting to the shared
	 * /upload path, which mutates the caller's params object. For example, type 9 sends uptype=3
	 * and type 5 sends uptype=0. An unknown type leaves url null and still posts.
	 */
	public void post(final int type, final RequestParams params,
			final AsyncHttpResponseHandler request) {
		try {
			if (Boolean.parseBoolean(parser.getTestMode())) {
				LogTag.verbose("post[%d]: %s", type, params);
			}
		} catch (Exception e) {
		}
		final String url;
		switch (type) {
		case 0: // 获取配置信息
			url = getAbsoluteUrl(type, "/config");
			break;
		case 1: // 生成物品订单
			url = getAbsoluteUrl(type, "/order");
			break;
		case 2: // 刷新订单
			url = getAbsoluteUrl(type, "/status");
			break;
		case 3: // 机开情况下切倒计时时间
			url = getAbsoluteUrl(type, "/switchtime");
			break;
		case 4: // 上报倒计时结果标支付方式
			url = getAbsoluteUrl(type, "/switchresult");
			break;
		case 5: // 崩溃日志
			params.put("uptype", String.valueOf(m_UPLOAD_TYPE_LOG));
			url = getAbsoluteUrl(type, "/upload");
			break;
		case 6: // uid数据
			params.put("uptype", String.valueOf(m_UPLOAD_TYPE_UID));
			url = getAbsoluteUrl(type, "/upload");
			break;
		case 7: // 活动用户
			params.put("uptype", String.valueOf(m_UPLOAD_TYPE_ACTIVE_USER));
			url = getAbsoluteUrl(type, "/upload");
			break;
		case 8: // 支付请求返回结果更新接口
			url = getAbsoluteUrl(type, "/updateresult");
			break;
		case 9: // 每个月首次激活
			params.put("uptype", String.valueOf(m_UPLOAD_TYPE_FIRST_ACTIVE));
			url = getAbsoluteUrl(type, "/upload");
			break;
		case 10: // 计费异常信息
			params.put("uptype", String.valueOf(m_UPLOAD_TYPE_ERROR));
			url = getAbsoluteUrl(type, "/upload");
			break;
		case 100: // 同步服务端SDK信息
			url = getAbsoluteUrl(type, "/syncSdkInfo");
			break;
		case 101: // 异常上报异常现场
			url = getAbsoluteUrl(type, "/postPayType");
			break;
		case 102: // 其它异常
			url = getAbsoluteUrl(type, "/uploadCrashInfo");
			break;
		case 103: // 退出上报
			url = getAbsoluteUrl(type, "/exit");
			break;
		case 12: // 拉取自定义支付界面
			url = getAbsoluteUrl(type, "/customtheme");
			break;
		case 200: // 获取事件服务器地址
			url = getAbsoluteUrl(type, "/requestEvent");
			break;
		case 201: // 上传事件
			url = getAbsoluteUrl(type, "/uploadEvent");
			break;
		default:
			url = null;
			break;
		}

		// This call sits outside any try block, so exceptions from building or sending reach the
		// caller.
		getAsyncHttpClient().post(url, params, request);
	}

	public void post(final Context context, final String url,
			final HttpEntity entity, final CharSequence contentType,
			final AsyncHttpResponseHandler request) {
		try {
			if (Boolean.parseBoolean(parser.getTestMode())) {
				LogTag.verbose("post[%s]", url);
			}
			final AsyncHttpClient httpClient = getAsyncHttpClient();
			// A null contentType passes this check but then throws at toString below; the catch
			// logs it and nothing is sent.
			if (!TextUtils.isEmpty(contentType)) {
				httpClient.addHeader("Content-Type", contentType.toString());
			}
			httpClient.post(context, getAbsoluteUrl(url), entity,
					contentType.toString(), request);
		} catch (Exception e) {
			LogTag.error("http post error: ", e);
		}
	}

	public void post(final Context context, final String url,
			final JSONObject json, final AsyncHttpResponseHandler request) {
		try {
			// Serializes the JSON as a UTF-8 body with type application/json; the path is resolved
			// by the entity overload.
			post(context, url,
					new StringEntity(json.toString(), "UTF-8"),
					"application/json", request);
		} catch (Exception e) {
			LogTag.error("http post error: ", e);
		}
	}

	public void post(final String url, final RequestParams params,
			final AsyncHttpResponseHandler request) {
		try {
			if (Boolean.parseBoolean(parser.getTestMode())) {
				LogTag.verbose("post[%s]: %s", url, params);
			}
		} catch (Exception e) {
		}
		// Unlike the path-based get, this call is outside the try, so its exceptions propagate.
		getAsyncHttpClient().post(getAbsoluteUrl(url), params, request);

	}
}
