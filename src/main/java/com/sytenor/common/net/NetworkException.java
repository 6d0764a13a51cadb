/*
 * Checked error for failed remote calls; the Throwable constructor keeps only the cause's message,
 * not the cause itself.
 */
package com.sytenor.common.net;

public class NetworkException extends Exception {

	public NetworkException(String message) {
		super(message);
	}
	
	public NetworkException(Throwable cause) {
		super(cause.getMessage());
	}
}
