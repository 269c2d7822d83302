/*
 * Builds addresses for a REST service from a fixed base URL and sends requests through one OkHttp
 * client that every call shares. buildURL prefixes a relative path with the base. get sends a GET
 * and throws the body away. uploadLeakImage posts a file as a multipart form and hands the raw
 * response back to the caller.
 */
package com.evberia.app.helper;

import android.os.Environment;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;

public class API {

	public final static String URL = "https://www.leakservice.example/api/";

	private static final OkHttpClient httpClient = new OkHttpClient();

	/**
	 * Read once, when the class loads.
	 */
	public static String SDCARD = Environment.getExternalStorageDirectory()
			.getAbsolutePath();

	public static String buildURL(String url) {
		// No slash is added, so callers pass paths without a leading one: "login" becomes the base
		// plus "login".
		return URL + url;
	}

	protected static void get(String call) {
		Request request = new Request.Builder().url(buildURL(call)).build();
		try {
			// The body is closed so the connection is released. An IOException is only logged, so
			// the caller gets no sign of failure.
			httpClient.newCall(request).execute().body().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean login() {
		get("login");
		return true;
	}

	public static Response uploadLeakImage(String accesstoken, Long recordid,
			Long leakid, File image) throws IOException {

		// A null id is formatted as the text "null" rather than throwing.
		String url = buildURL(String.format(
				"calms/%d/leaks/%d/image?accesstoken=%s", recordid, leakid,
				accesstoken));

		RequestBody requestBody = new MultipartBuilder()
				.type(MultipartBuilder.FORM)
				.addFormDataPart("image", image.getName(),
						RequestBody.create(MediaType.parse("image/jpeg"), image))
				.build();

		Request request = new Request.Builder().url(url).post(requestBody)
				.build();

		// The caller owns the returned response and must close it. Network errors propagate as
		// IOException.
		return httpClient.newCall(request).execute();
	}

}
