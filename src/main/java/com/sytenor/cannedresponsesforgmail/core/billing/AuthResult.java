/*
 * Holds the outcome of a license login: either the fetched Account or an error message, with the
 * other field left null.
 */
package com.sytenor.cannedresponsesforgmail.core.billing;

import com.sytenor.common.net.license.Account;

public class AuthResult {
	private Account token;
	private String error;
	
	public AuthResult(Account token) {
		this.token = token;
		this.error = null;
	}
	
	public AuthResult(String error) {
		this.token = null;
		this.error = error;
	}
	
	public synchronized Account getToken() {
		return token;
	}

	public synchronized String getError() {
		return error;
	}
}
