package com.ellaza.asyncrequest.requests.resource;

import android.net.Uri;

import com.ellaza.asyncrequest.Request;

/**
 * Abstract request that should returns resource from specific uri.
 * 
 * see {@link Request}
 * 
 * 
 * @param <T> type of resource
 */

public abstract class ResourceRequest<T> extends Request<T> {

	private static final String PARAM_URI = "URI";

	public ResourceRequest() {
		super();
	}

	public ResourceRequest(Uri uri) {
		super();
		// The uri lives in the request argument bundle; with the no-argument constructor getUri
		// returns null until setUri is called.
		getRequestArguments().putParcelable(PARAM_URI, uri);
	}

	public Uri getUri() {
		return getRequestArguments().getParcelable(PARAM_URI);
	}

	public void setUri(Uri uri) {
		getRequestArguments().putParcelable(PARAM_URI, uri);
	}

}
