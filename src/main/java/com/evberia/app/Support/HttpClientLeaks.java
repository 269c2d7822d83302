/*
 * Sends one JSON POST with a new DefaultHttpClient and returns the response body as text, whatever
 * the status code. A network failure reaches the caller as an IOException.
 */
package com.evberia.app.Support;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpClientLeaks {

	/**
	 * Posts the JSON text as the request body and returns the response body.
	 */
	public static String SendHttpPost(String URL, String jsonString) throws IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL);
		// UTF-8 here, so non-ASCII text in the JSON is encoded as UTF-8.
		StringEntity se = new StringEntity(jsonString, "UTF-8");
		se.setContentType("application/json");
		httpPost.setEntity(se);
		HttpResponse response = httpclient.execute(httpPost);
		return EntityUtils.toString(response.getEntity());
	}
}
