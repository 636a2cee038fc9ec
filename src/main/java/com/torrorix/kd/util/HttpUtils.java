/*
 * Blocking HTTP helpers: get sends a GET and httpPost sends a form-encoded UTF-8 POST. Both go
 * through request, which returns the body as a UTF-8 string for status 200 and null otherwise.
 * Each call builds its own client with 10-second connect and read timeouts and shuts it down
 * afterwards, so no connection is reused. Calls must run off the main thread.
 */
package com.torrorix.kd.util;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * HTTP 请求：返回内容字符串，失败返回 null。
 */
public class HttpUtils {
	public static String get(String url) {
		return request(url, null);
	}

	// 表单方式 POST
	public static String httpPost(String url, List<NameValuePair> params) {
		return request(url, params);
	}

	// params 为 null 时用 GET
	private static String request(String url, List<NameValuePair> params) {
		HttpClient client = new DefaultHttpClient();
		// The timeouts are in milliseconds.
		client.getParams().setParameter("http.connection.timeout", 10000);
		client.getParams().setParameter("http.socket.timeout", 10000);
		try {
			HttpUriRequest request;
			// A null list selects GET; an empty list still sends a POST with an empty body.
			if (null == params) {
				request = new HttpGet(url);
			} else {
				HttpPost post = new HttpPost(url);
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				request = post;
			}
			HttpResponse response = client.execute(request);
			// Any other status, including other 2xx codes, ends in null.
			if (response.getStatusLine().getStatusCode() == 200) {
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (Exception e) {
		} finally {
			// Runs on every path, so the client's connections are released even after an
			// exception.
			client.getConnectionManager().shutdown();
		}
		// Reached on any non-200 status and on any exception, including timeouts and unreachable
		// hosts.
		return null;
	}
}
