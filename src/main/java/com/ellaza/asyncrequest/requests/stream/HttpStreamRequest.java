package com.ellaza.asyncrequest.requests.stream;

import android.net.Uri;

import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.Request;
import com.ellaza.asyncrequest.exceptions.RequestCanceledException;
import com.ellaza.asyncrequest.exceptions.ResponseException;
import com.ellaza.asyncrequest.requests.http.HttpApacheClientRequest;
import com.ellaza.asyncrequest.requests.http.HttpRequest;
import com.ellaza.asyncrequest.requests.http.HttpRequestFactory;

import java.io.InputStream;

/**
* Return {@link InputStream} obtained from
* getting resource from server side.
*
*/
public class HttpStreamRequest extends Request<InputStream> {

    private static final String KEY_URI = "URI";

    /**
     * Always uses the Apache client implementation.
     */
    private static final HttpRequestFactory REQUEST_FACTORY = HttpApacheClientRequest.REQUEST_FACTORY;

    public HttpStreamRequest(Uri uri) {
        super();
        if (uri == null) {
            throw new IllegalArgumentException();
        }
        getRequestArguments().putParcelable(KEY_URI, uri);
    }

    /**
     * Requests the stored uri and returns the response body.
     * @return resource from given uri represent as {@link InputStream}
     */
    @Override
    public InputStream execute(ExecutionContext context) throws ResponseException, RequestCanceledException {
        Uri uri = getRequestArguments().getParcelable(KEY_URI);
        // A fresh HttpRequest is made on each execution, and only its uri is set: no headers, body
        // or explicit method.
        HttpRequest httpRequest = REQUEST_FACTORY.createHttpRequest();
        httpRequest.setUri(uri);
        // The caller owns the returned stream and must close it.
        return httpRequest.execute(context).getStream();
    }

}
