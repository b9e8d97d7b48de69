/*
 * Runs the requests that HttpRequest describes through the Apache HttpClient library and wraps
 * each response as an HttpResult. executeHttpRequest maps the method name to an Apache request
 * object, attaches a body for POST and PUT, copies the headers, and executes on a new
 * DefaultHttpClient for each call. All calls share one static cookie store, swapped in and out
 * under a lock on the static client, so cookies set by one response are sent on later requests.
 * The returned result reads status, headers and body from the captured response on demand.
 */
package com.ellaza.asyncrequest.requests.http;

import android.net.Uri;

import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.exceptions.ConnectionException;
import com.ellaza.asyncrequest.exceptions.RequestCanceledException;
import com.ellaza.asyncrequest.exceptions.ResponseException;
import com.ellaza.asyncrequest.util.DebugUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;

public class HttpApacheClientRequest extends HttpRequest implements DebugUtils.Debuggable {

    /**
     * Built once in the static block on a thread-safe connection manager; within this class it
     * serves as the lock that guards sCookieStore.
     */
    private static final HttpClient sHttpClient;
    /**
     * Cookie store shared by every request; it is null until the first call and is read and
     * written only while the sHttpClient lock is held.
     */
    private static CookieStore sCookieStore;

    /**
     * Produces requests with Uri.EMPTY, so callers must set the target with setUri before
     * executing, as BitmapRequest does.
     */
    public static final HttpRequestFactory REQUEST_FACTORY;

    static {

        BasicHttpParams params = new BasicHttpParams();

        // Register the "http" and "https" protocol schemes, they are
        // required by the default operator to look up socket factories.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Ports 80 and 443 are used when a URI names no port.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

        // We create a ClientConnectionManager from the HttpParams, passing
        // it the Thread Safe Connection Manager
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

        // We create the standard DefaultHttpClient, passing it the
        // ClientConnectionManager and HttpParams
        sHttpClient = new DefaultHttpClient(cm, params);

        REQUEST_FACTORY = new HttpRequestFactory() {

            @Override
            public HttpRequest createHttpRequest() {
                return new HttpApacheClientRequest(Uri.EMPTY);
            }
        };
    }

    /**
     * The inherited no-argument constructor stores no default method, so setMethod must be called
     * before execution; otherwise the method matches none of the four names and
     * IllegalArgumentException is thrown.
     */
    public HttpApacheClientRequest() {
        super();
    }

    public HttpApacheClientRequest(final Uri uri) {
        super(uri);
    }

    @Override
    HttpResult executeHttpRequest(final ExecutionContext context, final String method, final Uri uri, final Map<String, String> httpHeaders, final HttpBody body) throws ResponseException, RequestCanceledException {
        if (DebugUtils.DEBUG) {
            // Only a string body can be shown in the log; any other body is logged as the word
            // stream.
            String content = "stream";
            if (body instanceof HttpRequest.StringBody)
                content = ((StringBody) body).getString();
            DebugUtils.debug(this, String.format("executeHttpRequest[%s] started: method=%s, httpHeaders=%s, body=%s", uri, method, httpHeaders, content));
        }

        HttpRequestBase httpRequest;
        // GET and DELETE are built without an entity, so a body set on such a request is not sent.
        if (HttpApacheClientRequest.METHOD_GET.equals(method)) {
            httpRequest = new HttpGet(uri.toString());
        } else if (HttpApacheClientRequest.METHOD_DELETE.equals(method)) {
            httpRequest = new HttpDelete(uri.toString());
        } else {
            if (HttpApacheClientRequest.METHOD_POST.equals(method)) {
                httpRequest = new HttpPost(uri.toString());
            } else if (HttpApacheClientRequest.METHOD_PUT.equals(method)) {
                httpRequest = new HttpPut(uri.toString());
            } else {
                // Any method other than the four constants is rejected here, null included, since
                // equals on a constant never matches null.
                throw new IllegalArgumentException();
            }

            if (body != null) {
                // A StringBody is sent as a UTF-8 string entity built from getString. Any other
                // body is streamed from getStream, with getLenght as the declared content length.
                // A null body leaves the request without an entity.
                if (body instanceof StringBody) {
                    try {
                        ((HttpEntityEnclosingRequestBase) httpRequest).setEntity(new StringEntity(((StringBody) body).getString(), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }
                } else {
                    ((HttpEntityEnclosingRequestBase) httpRequest).setEntity(new InputStreamEntity(body.getStream(), body.getLenght()));
                }
            }
        }

        // Each map entry becomes one request header; because map keys are unique, a header name
        // can be sent only once this way.
        for (Map.Entry<String, String> headerEntry : httpHeaders.entrySet()) {
            httpRequest.addHeader(headerEntry.getKey(), headerEntry.getValue());
        }

        final HttpResponse response;
        try {
            // A fresh client is used for each call. Cookies carry over only through sCookieStore:
            // the first call's store becomes the shared one, and every call uses it.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            synchronized (HttpApacheClientRequest.sHttpClient) {
                if (sCookieStore == null)
                    sCookieStore = httpClient.getCookieStore();
                httpClient.setCookieStore(sCookieStore);
            }
            // The lock covers only the cookie-store swap, not the network call, so several
            // requests can execute at once.
            response = httpClient.execute(httpRequest);
            synchronized (HttpApacheClientRequest.sHttpClient) {
                // The client was given sCookieStore, so this stores back the store that has just
                // taken in this response's cookies.
                sCookieStore = httpClient.getCookieStore();
            }

            if (DebugUtils.DEBUG) {
                StatusLine sLine = response.getStatusLine();
                // A response without a status line is logged with status 0.
                DebugUtils.debug(this, String.format("executeHttpRequest[%s] finished with STATUS: %d", uri, sLine == null ? 0 : sLine.getStatusCode()));
            }
        } catch (ClientProtocolException e) {
            // Protocol errors and other I/O failures both reach the caller as ConnectionException.
            if (DebugUtils.DEBUG) {
                DebugUtils.debug(this, String.format("executeHttpRequest[%s] finished with ERROR: %s", uri, e.toString()));
            }
            throw new ConnectionException(e);
        } catch (IOException e) {
            if (DebugUtils.DEBUG) {
                DebugUtils.debug(this, String.format("executeHttpRequest[%s] finished with ERROR: %s", uri, e.toString()));
            }
            throw new ConnectionException(e);
        }

        // The anonymous result keeps the Apache response and reads from it lazily; nothing is
        // consumed until a getter is called.
        return new HttpResult(uri) {

            // Header map built on the first getHeaders call and then cached. For repeated header
            // names only the last value is kept, so two Set-Cookie headers leave one entry.
            private Map<String, String> mHeaders;

            @Override
            public InputStream getStream() throws ResponseException, RequestCanceledException {
                // A missing entity, an entity whose content cannot be supplied, and read failures
                // all surface as ResponseException.
                try {
                    return response.getEntity().getContent();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    throw new ResponseException(e);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new ResponseException(e);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    throw new ResponseException(e);
                }
            }

            @Override
            public Map<String, String> getHeaders() throws ResponseException, RequestCanceledException {
                if (mHeaders == null) {
                    mHeaders = new HashMap<String, String>();

                    Header[] headers = response.getAllHeaders();
                    for (Header header : headers) {
                        mHeaders.put(header.getName(), header.getValue());
                    }
                }
                return mHeaders;
            }

            @Override
            public int getCode() throws ResponseException, RequestCanceledException {
                StatusLine sLine = response.getStatusLine();
                // A missing status line yields code 0.
                return sLine == null ? 0 : sLine.getStatusCode();
            }
        };
    }

    @Override
    public String getDebugTag() {
        // Same tag as HttpResult, so both classes log under one name.
        return "SnappySystem";
    }

    @Override
    public boolean isDebugEnabled() {
        // Always on for this class; whether anything is logged still depends on DebugUtils.DEBUG,
        // which guards every debug call here.
        return true;
    }

}
