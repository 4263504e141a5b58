package com.selsafen.utils;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.List;

/** Sends a request to the operator's server and returns the answer's body. */
public final class HttpHelper {

	public static String sendRequest(String url, List<NameValuePair> params) throws IOException {
		return post(url, params);
	}

	/** A form-encoded POST. */
	public static String post(String url, List<NameValuePair> params) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(params));
		return execute(post);
	}

	/** A GET; the parameters, if any, are appended to the URL as a query. */
	public static String get(String url, List<NameValuePair> params) throws IOException {
		return execute(new HttpGet(params == null ? url : url + URLEncodedUtils.format(params, "UTF-8")));
	}

	private static String execute(HttpUriRequest request) throws IOException {
		return EntityUtils.toString(new DefaultHttpClient().execute(request).getEntity());
	}
}
