package com.sytenor.common.net;

import a.a.a.a.b.c.k;
import a.a.a.a.b.i;
import a.a.a.a.i.b.m;

public abstract class ApiClient {

	protected String baseUrl;
	protected i client;

	/**
	 * 
	 * @param baseUrl is the absolute url to the scripts.
	 */
	protected ApiClient(String baseUrl) {
		this.baseUrl = baseUrl;
		if (!this.baseUrl.endsWith("/")) {
			this.baseUrl = this.baseUrl + "/";
		}
		
		client = m.a().b();
	}

	protected String execute(k request) throws NetworkException {
		a.a.a.a.i.b.f ctx = new a.a.a.a.i.b.f();
		try {
			return client.a(request, ctx);
		} catch (Exception e) {
			throw new NetworkException(e);
		}
	}

	protected String resolveUrl(String scriptName) {
		return baseUrl + scriptName;
	}
}
