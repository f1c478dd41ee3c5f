/*
 * Checks how CocosHttpClient turns a request type into a URL. An integer type becomes a path on
 * one fixed host and a string path goes to another host. A data/test_config.xml with testmode on
 * redirects the two kinds to testserver and newtestserver. url posts an empty request with a no-op
 * handler and returns the URI the handler was given.
 */
package com.valriza;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.nio.file.Files;

import org.apache.http.Header;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class CocosHttpClientTest {

	/**
	 * The callbacks are empty because the tests only need the request URI the handler records, not
	 * the response.
	 */
	static class Handler extends AsyncHttpResponseHandler {
		public void onSuccess(int status, Header[] headers, byte[] body) {
		}

		public void onFailure(int status, Header[] headers, byte[] body, Throwable e) {
		}
	}

	/** The url each request was sent to (set before sending). */
	static String url(CocosHttpClient client, Object type) {
		Handler handler = new Handler();
		if (type instanceof Integer) {
			client.post((Integer) type, new RequestParams(), handler);
		} else {
			client.post((String) type, new RequestParams(), handler);
		}
		// Read right after post returns; the URI is set on the handler before the request is sent.
		return handler.getRequestURI().toString();
	}

	@Test
	public void typesMapToTheFixedHostsOrTheTestServers() throws Exception {
		PayServer.start();
		Context context = RuntimeEnvironment.getApplication();
		CocosHttpClient client = new CocosHttpClient(context, 10, 5000);
		assertEquals("http://payment.sdkhost.example/api/sdk/syncSdkInfo", url(client, 100));
		assertEquals("http://wap.payhost.example/order/prepayment", url(client, "/order/prepayment"));

		File config = new File(context.getFilesDir(), "data/test_config.xml");
		config.getParentFile().mkdirs();
		Files.writeString(config.toPath(), "<config><testmode>true</testmode><testserver>http://wap.payhost.example/t</testserver>"
				+ "<newtestserver>http://payment.sdkhost.example/n</newtestserver></config>");
		// The client is built again after the file is written, so the new instance picks up test
		// mode.
		client = new CocosHttpClient(context, 10, 5000);
		// In test mode the two kinds swap hosts. Type 103 gets the testserver prefix plus
		// /api/sdk/exit, while the string path gets the newtestserver prefix.
		assertEquals("http://wap.payhost.example/t/api/sdk/exit", url(client, 103));
		assertEquals("http://payment.sdkhost.example/n/order/prepayment", url(client, "/order/prepayment"));
	}
}
