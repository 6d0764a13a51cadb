/*
 * Base for HTTP clients that call scripts under one base URL. A subclass builds a URL with
 * resolveUrl and passes a request to execute, which returns the response body as text or throws
 * NetworkException.
 */
package com.sytenor.common.net;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.HttpClientBuilder;

public abstract class ApiClient {

	protected String baseUrl;
	protected HttpClient client;

	/**
	 * 
	 * @param baseUrl is the absolute url to the scripts.
	 */
	protected ApiClient(String baseUrl) {
		this.baseUrl = baseUrl;
		// Ensures exactly one trailing slash so resolveUrl can append a name directly: "api"
		// becomes "api/", and "api/" stays as it is.
		if (!this.baseUrl.endsWith("/")) {
			this.baseUrl = this.baseUrl + "/";
		}
		
		client = HttpClientBuilder.create().build();
	}

	protected String execute(HttpUriRequest request) throws NetworkException {
		BasicResponseHandler handler = new BasicResponseHandler();
		try {
			// BasicResponseHandler returns the body only for status codes below 300 and throws
			// otherwise, so HTTP errors also surface as NetworkException.
			return client.execute(request, handler);
		} catch (Exception e) {
			throw new NetworkException(e);
		}
	}

	protected String resolveUrl(String scriptName) {
		return baseUrl + scriptName;
	}
}
