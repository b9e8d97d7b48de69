/*
 * Abstract response returned by HttpRequest.execute: subclasses supply the status, headers and
 * body stream, and getString reads the whole body into text and then closes the stream.
 */
package com.ellaza.asyncrequest.requests.http;

import android.net.Uri;

import com.ellaza.asyncrequest.exceptions.RequestCanceledException;
import com.ellaza.asyncrequest.exceptions.ResponseException;
import com.ellaza.asyncrequest.util.DebugUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;

public abstract class HttpResult implements DebugUtils.Debuggable {

    private Uri mUri;

    public HttpResult(Uri uri) {
        this.mUri = uri;
    }

    public Uri getUri() {
        return this.mUri;
    }

    public abstract InputStream getStream() throws ResponseException, RequestCanceledException;

    public abstract int getCode() throws ResponseException, RequestCanceledException;

    public abstract Map<String, String> getHeaders() throws ResponseException, RequestCanceledException;

    public String getString(String encoding) throws ResponseException, RequestCanceledException {
        InputStream in = getStream();
        try {
            // "\\A" matches only the start of input, so the whole stream is read as one token
            Scanner scanner = new Scanner(in, encoding).useDelimiter("\\A");
            // An empty body yields an empty string, because the scanner then has no token.
            String result = scanner.hasNext() ? scanner.next() : "";
            if (DebugUtils.DEBUG) {
                DebugUtils.debug(this, String.format("httpResult[%s]: %s", mUri, result));
            }
            return result;
        } finally {
            // The stream is closed even when reading throws, and a failed close is only logged.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Decodes the body as UTF-8.
     */
    public String getString() throws ResponseException, RequestCanceledException {
        return getString("UTF-8");
    }

    @Override
    public boolean isDebugEnabled() {
        return true;
    }

    @Override
    public String getDebugTag() {
        return "SnappySystem";
    }
}
