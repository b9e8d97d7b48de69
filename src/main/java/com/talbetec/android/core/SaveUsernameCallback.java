/*
 * Result callback for SnappyContext.saveUser: a uid on success, or an error.
 */
package com.talbetec.android.core;

import com.ellaza.asyncrequest.exceptions.ResponseException;

public interface SaveUsernameCallback {
	void onSuccess(String uid);
	void onError(ResponseException e, String error);
}
