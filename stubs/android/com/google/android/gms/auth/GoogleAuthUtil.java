/*
 * Stand-in for Google Play services' sign-in (Play services are not had here): the access token
 * of a Google account is the one that the device's account manager holds for it and the scope.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		// Play services read the scopes after "oauth2:" with any white space between them.
		String tokenType = "oauth2:" + scope.replaceFirst("^oauth2:", "").trim().replaceAll("\\s+", " ");
		// Only a token already cached counts, where Play services fetch one or throw
		// UserRecoverableAuthException for consent.
		String token = AccountManager.get(context).peekAuthToken(new Account(accountName, GOOGLE_ACCOUNT_TYPE), tokenType);
		if (token == null) {
			throw new GoogleAuthException("No access to " + accountName + " for " + scope);
		}
		return token;
	}

	public static void clearToken(Context context, String token) {
		AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
	}
}
