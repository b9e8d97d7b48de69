/*
 * Runs an HTTP request over java.net.HttpURLConnection. executeHttpRequest opens a connection for
 * the uri, copies every header into request properties, streams the body for POST or PUT,
 * connects, and returns an HttpResult whose code, headers and stream are read from that same
 * connection. Any IOException before the result is returned becomes a ConnectionException, while
 * one raised inside the result's accessors becomes a ResponseException.
 */
package com.ellaza.asyncrequest.requests.http;

import android.net.Uri;

import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.exceptions.ConnectionException;
import com.ellaza.asyncrequest.exceptions.RequestCanceledException;
import com.ellaza.asyncrequest.exceptions.ResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpURLRequest extends HttpRequest {

	/**
	 * Creates requests with Uri.EMPTY, so the real uri has to be set afterwards with setUri, as
	 * the REST builder's getRequest does.
	 */
	public static final HttpRequestFactory REQUEST_FACTORY = new HttpRequestFactory() {

		@Override
		public HttpRequest createHttpRequest() {
			return new HttpURLRequest(Uri.EMPTY);
		}
	};

	public HttpURLRequest() {
		super();
	}

	public HttpURLRequest(Uri uri) {
		super(uri);
	}

	@Override
	HttpResult executeHttpRequest(final ExecutionContext context, final String method, Uri uri, Map<String, String> httpHeaders, HttpBody body) throws ResponseException, RequestCanceledException {
		try {

			// The Uri goes through its string form; a malformed one throws MalformedURLException,
			// an IOException, and so ends as ConnectionException.
			URL httpUrl = new URL(uri.toString());
			final HttpURLConnection urlConnection = (HttpURLConnection) httpUrl.openConnection();
			urlConnection.setRequestMethod(method);

			for (Map.Entry<String, String> headerEntry : httpHeaders.entrySet()) {
				urlConnection.setRequestProperty(headerEntry.getKey(), headerEntry.getValue());
			}

			// A body goes out only when it is non-null and the method is POST or PUT; a body set
			// on a GET or DELETE is silently not sent.
			boolean sendBody = body != null && (METHOD_POST.equals(method) || METHOD_PUT.equals(method));
			if (sendBody) {
				urlConnection.setDoOutput(true);
				// Content-Length comes from the body's declared length, not from the bytes
				// actually copied below.
				urlConnection.setRequestProperty("Content-Length", Long.toString(body.getLenght()));
				InputStream bodyStream = null;
				OutputStream output = null;
				try {
					// Copies in 4096-byte chunks, e.g. a 10000-byte body takes reads of 4096, 4096
					// and 1808.
					final byte buffer[] = new byte[4096];
					bodyStream = body.getStream();
					output = urlConnection.getOutputStream();
					int read;
					while ((read = bodyStream.read(buffer)) != -1) {
						output.write(buffer, 0, read);
					}
				} finally {
					// A failing close is only printed, so it cannot replace an exception thrown by
					// the copy loop.
					if (output != null) {
						try {
							output.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (bodyStream != null) {
						try {
							bodyStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			// The connection is made here, so that a failure to reach the server is a
			// ConnectionException; the status code, headers and stream are pulled from the
			// connection only when first asked for.
			urlConnection.connect();
			return new HttpResult(uri) {

				// Header cache, filled on the first getHeaders call and returned as is afterwards.
				private Map<String, String> mHeaders;

				@Override
				public InputStream getStream() throws ResponseException, RequestCanceledException {
					try {
						// Each call asks the connection; for an error status HttpURLConnection
						// throws here, which becomes ResponseException.
						return urlConnection.getInputStream();
					} catch (IOException e) {
						e.printStackTrace();
						throw new ResponseException(e);
					}
				}

				@Override
				public Map<String, String> getHeaders() throws ResponseException, RequestCanceledException {
					if (mHeaders == null) {
						mHeaders = new HashMap<String, String>();
						String hName;
						int pos = 0;
						// Walks header keys by index until the first null key; a repeated name
						// keeps a single entry because the map is keyed by name.
						while ((hName = urlConnection.getHeaderFieldKey(pos)) != null) {
							mHeaders.put(hName, urlConnection.getHeaderField(hName));
							pos++;
						}
					}
					return mHeaders;
				}

				@Override
				public int getCode() throws ResponseException, RequestCanceledException {
					try {
						return urlConnection.getResponseCode();
					} catch (IOException e) {
						e.printStackTrace();
						throw new ResponseException(e);
					}
				}
			};
		} catch (IOException e) {
			throw new ConnectionException(e);
		}
	}
}
