/*
 * Builds and runs REST calls on top of an HttpRequest. A builder subclass picks the HttpRequest
 * implementation (a supplied factory, the Apache client or HttpURLConnection). The builder creates
 * that request lazily, once, and gathers the base url, action path, encoded params, headers,
 * method and body into it. getRequest merges the params into the url or the body, sets the uri and
 * wraps the request in a RestApiRequest, which stores it as a parcelable argument and delegates
 * execute to it. setBaseUrl must come before setAction, setBody and getRequest.
 */
package com.ellaza.asyncrequest.requests.rest;

import android.net.Uri;

import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.Request;
import com.ellaza.asyncrequest.exceptions.RequestCanceledException;
import com.ellaza.asyncrequest.exceptions.ResponseException;
import com.ellaza.asyncrequest.requests.http.HttpApacheClientRequest;
import com.ellaza.asyncrequest.requests.http.HttpRequest;
import com.ellaza.asyncrequest.requests.http.HttpRequestFactory;
import com.ellaza.asyncrequest.requests.http.HttpResult;
import com.ellaza.asyncrequest.requests.http.HttpURLRequest;
import com.ellaza.asyncrequest.util.UrlUtils;

public class RestApiRequest extends Request<HttpResult> {

	private static final String PARAM_HTTP_REQUEST = "HTTP_REQUEST";

	public static class Builder extends AbstractBuilder {
		private HttpRequestFactory mFactory;

		public Builder(HttpRequestFactory factory) {
			mFactory = factory;
		}

		@Override
		public HttpRequest createHttpRequest() {
			return mFactory.createHttpRequest();
		}
	}

	public static class ApacheClientBuilder extends AbstractBuilder {
		@Override
		public HttpRequest createHttpRequest() {
			return new HttpApacheClientRequest(Uri.EMPTY);
		}
	}

	public static class URLBuilder extends AbstractBuilder {
		@Override
		public HttpRequest createHttpRequest() {
			return new HttpURLRequest(Uri.EMPTY);
		}
	}

	public static abstract class AbstractBuilder {
		private HttpRequest mHttpRequest;
		private StringBuilder mQueryString;
		private StringBuilder mRequestUrl;

		protected StringBuilder getRequestUrl() {
			return mRequestUrl;
		}

		public abstract HttpRequest createHttpRequest();

		protected HttpRequest getHttpRequest() {
			// Created once, so every later header, method and body call changes the same instance;
			// a factory returning null fails here with NullPointerException.
			if (mHttpRequest == null) {
				HttpRequest httpRequest = createHttpRequest();
				if (httpRequest == null) {
					throw new NullPointerException();
				}
				mHttpRequest = httpRequest;
			}
			return mHttpRequest;
		}

		/**
		 * This method set base url of rest api server.
		 */
		public AbstractBuilder setBaseUrl(String baseUrl) {
			mRequestUrl = new StringBuilder(baseUrl);
			return this;
		}

		/**
		 * This is path to method.
		 */
		public AbstractBuilder setAction(String action) {
			if (mRequestUrl == null) {
				throw new IllegalStateException("Base url was not set");
			}
			if (mRequestUrl.charAt(mRequestUrl.length() - 1) != '/') {
				mRequestUrl.append('/');
			}
			mRequestUrl.append(action);
			return this;
		}

		/**
		 * This is parameter that should be sent in standard form. See {@link UrlUtils UrlUtils}
		 */
		public AbstractBuilder addParam(String name, String value) {
			if (mQueryString == null) {
				// Both name and value go through UrlUtils.encode; only the pairs after the first
				// get '&', so addParam("a","1") then addParam("b","2") gives "a=1&b=2".
				mQueryString = new StringBuilder(String.format("%s=%s", UrlUtils.encode(name), UrlUtils.encode(value)));
			} else {
				mQueryString.append(String.format("&%s=%s", UrlUtils.encode(name), UrlUtils.encode(value)));
			}
			return this;
		}

		/**
		 * This is your own header parameter.
		 */
		public AbstractBuilder addHeader(String name, String value) {
			getHttpRequest().getHeaders().put(name, value);
			return this;
		}

		/**
		 * This method set http method.
		 */
		public AbstractBuilder setHttpMethod(String httpMethod) {
			getHttpRequest().setMethod(httpMethod);
			return this;
		}

		/**
		 * This method set body of request.
		 */
		public AbstractBuilder setBody(HttpRequest.HttpBody body) {
			if (mRequestUrl == null) {
				throw new IllegalStateException("Base url was not set");
			}
			getHttpRequest().setBody(body);
			return this;
		}

		/**
		 * This method creates request.
		 */
		public RestApiRequest getRequest() {
			if (mRequestUrl == null) {
				throw new IllegalStateException("Base url was not set");
			}
			String url = mRequestUrl.toString();
			// The method is read now, so setHttpMethod has to be called before getRequest for the
			// params to land in the right place.
			String method = getHttpRequest().getMethod();
			if (mQueryString != null) {
				if (HttpRequest.METHOD_GET.equals(method) || HttpRequest.METHOD_DELETE.equals(method)) {
					if (!url.contains("?")) {
						url = url + "?";
					} else if (!url.endsWith("?") && !url.endsWith("&")) {
						url = url + "&";
					}
					url = url + mQueryString.toString();
				} else {
					// Other methods send the params as the body, replacing any body given to
					// setBody.
					getHttpRequest().setBody(mQueryString.toString());
				}
			}

			// The uri is set last, after merging, so it overrides the Uri.EMPTY the
			// implementations start with.
			getHttpRequest().setUri(Uri.parse(url));

			return newRestApiRequest(getHttpRequest());
		}

		/**
		 * Hook that subclasses can override to return their own RestApiRequest type wrapping the
		 * prepared HttpRequest.
		 */
		public RestApiRequest newRestApiRequest(HttpRequest httpRequest) {
			return new RestApiRequest(httpRequest);
		}
	}

	public RestApiRequest() {
		super();
	}

	public RestApiRequest(HttpRequest httpRequest) {
		super();
		getRequestArguments().putParcelable(PARAM_HTTP_REQUEST, httpRequest);
	}

	@Override
	public HttpResult execute(ExecutionContext context) throws ResponseException, RequestCanceledException {
		// The stored HttpRequest does the work, and its HttpResult is returned unchanged.
		HttpRequest httpRequest = getRequestArguments().getParcelable(PARAM_HTTP_REQUEST);
		return httpRequest.execute(context);
	}

}
