/*
 * Stores each request setting in the argument Bundle, so every body type is Parcelable in order to
 * fit there. The Uri constructor seeds the Bundle with GET, an empty header map and a null body,
 * and the setters replace those entries. The final execute reads them back on every run and hands
 * them to the subclass. Two chain handlers turn the resulting HttpResult into a string or a raw
 * stream for the next handler.
 */
package com.ellaza.asyncrequest.requests.http;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.ResultHandler;
import com.ellaza.asyncrequest.exceptions.RequestCanceledException;
import com.ellaza.asyncrequest.exceptions.ResponseException;
import com.ellaza.asyncrequest.handlers.ChainHandler;
import com.ellaza.asyncrequest.requests.resource.ResourceRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Base request for HTTP resources; method, headers and body are kept in the request arguments
 * and passed to the concrete implementation of {@link #executeHttpRequest}.
 */
public abstract class HttpRequest extends ResourceRequest<HttpResult> {

    /**
     * Request body that can be stored in the request arguments.
     */
    public static interface HttpBody extends Parcelable {

        /**
         * The Apache executor reads this for any body other than StringBody, together with
         * getLenght as the content length.
         */
        public InputStream getStream();

        public long getLenght();

        public static final Creator<HttpBody> CREATOR = null;
    }

    /**
     * Text body. The Apache executor sends getString as UTF-8, while getStream and getLenght use
     * the default charset of String.getBytes.
     */
    public static final class StringBody implements HttpBody {
        private String mString;

        public StringBody(final String string) {
            mString = string;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mString);
        }

        @Override
        public InputStream getStream() {
            return new ByteArrayInputStream(mString.getBytes());
        }

        @Override
        public long getLenght() {
            // The length is in bytes, not characters: with a UTF-8 default, héllo has 5 characters
            // but 6 bytes.
            return mString.getBytes().length;
        }

        public String getString() {
            return mString;
        }

        /**
         * Reads back the single string written by writeToParcel; the two sides must stay in the
         * same order and format.
         */
        public static final Creator<StringBody> CREATOR = new Creator<StringBody>() {
            @Override
            public StringBody createFromParcel(Parcel source) {
                return new StringBody(source.readString());
            }

            @Override
            public StringBody[] newArray(int size) {
                return new StringBody[size];
            }
        };

    }

    /**
     * Body read from a file. Each getStream call opens a new stream, and a missing file becomes a
     * RuntimeException wrapping FileNotFoundException.
     */
    public static final class FileBody implements HttpBody {
        private File mFile;

        public FileBody(final File file) {
            mFile = file;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeSerializable(mFile);
        }

        @Override
        public InputStream getStream() {
            try {
                return new FileInputStream(mFile);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public long getLenght() {
            // File.length reads the size at call time and gives 0 if the file does not exist.
            return mFile.length();
        }

        public static final Creator<FileBody> CREATOR = new Creator<FileBody>() {
            @Override
            public FileBody createFromParcel(Parcel source) {
                // Matches writeToParcel, which wrote the File as a Serializable.
                return new FileBody((File) source.readSerializable());
            }

            @Override
            public FileBody[] newArray(int size) {
                return new FileBody[size];
            }
        };
    }

    /**
     * Holds an asset file descriptor so it can travel in the Bundle; it is written as a nested
     * Parcelable with the caller's flags.
     */
    public static final class AssetFileDescriptorBody implements HttpBody {

        private AssetFileDescriptor mAssetFileDescriptor;

        public AssetFileDescriptorBody(final AssetFileDescriptor parcelable) {
            mAssetFileDescriptor = parcelable;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(mAssetFileDescriptor, flags);
        }

        @Override
        public InputStream getStream() {

            return null;
        }

        @Override
        public long getLenght() {
            return -1;
        }


        public static final Creator<AssetFileDescriptorBody> CREATOR = new Creator<AssetFileDescriptorBody>() {
            @Override
            public AssetFileDescriptorBody createFromParcel(Parcel source) {
                return new AssetFileDescriptorBody(source.readParcelable(getClass().getClassLoader()));
            }

            @Override
            public AssetFileDescriptorBody[] newArray(int size) {
                return new AssetFileDescriptorBody[size];
            }
        };
    }

    /**
     * The four method names the Apache executor accepts; it rejects any other name.
     */
    public static final String METHOD_GET = "GET";

    public static final String METHOD_DELETE = "DELETE";

    public static final String METHOD_POST = "POST";

    public static final String METHOD_PUT = "PUT";

    /**
     * Bundle keys for the method, the header map and the body.
     */
    private static final String PARAM_METHOD = "METHOD";

    private static final String PARAM_HEADERS = "HEADERS";

    private static final String PARAM_BODY = "BODY";

    /**
     * Leaves the Bundle without method, header or body entries, so getMethod and getHeaders return
     * null until those entries are set.
     */
    public HttpRequest() {
    }

    public HttpRequest(final Uri uri) {
        super(uri);


        // putParcelable with null still creates the body key, holding null, so getBody returns
        // null until setBody is called.
        Bundle args = super.getRequestArguments();
        args.putString(PARAM_METHOD, METHOD_GET);
        args.putSerializable(PARAM_HEADERS, new HashMap<String, String>());
        args.putParcelable(PARAM_BODY, null);
    }

    public String getMethod() {
        return getRequestArguments().getString(PARAM_METHOD);
    }

    /**
     * Returns this so calls can be chained; both setBody overloads do the same.
     */
    public HttpRequest setMethod(final String method) {
        getRequestArguments().putString(PARAM_METHOD, method);
        return this;
    }

    /**
     * Unchecked cast of the stored entry, which is the HashMap placed by the Uri constructor
     * unless that entry was replaced.
     */
    public Map<String, String> getHeaders() {
        return (Map<String, String>) getRequestArguments().getSerializable(PARAM_HEADERS);
    }

    public HttpBody getBody() {
        return getRequestArguments().getParcelable(PARAM_BODY);
    }

    /**
     * Passing null clears the body.
     */
    public HttpRequest setBody(final HttpBody body) {
        getRequestArguments().putParcelable(PARAM_BODY, body);
        return this;
    }

    public HttpRequest setBody(final String body) {
        setBody(new StringBody(body));
        return this;
    }

    @Override
    public final HttpResult execute(ExecutionContext context) throws ResponseException, RequestCanceledException {
        return executeHttpRequest(context,
                getRequestArguments().getString(PARAM_METHOD),
                getUri(),
                getHeaders(),
                getRequestArguments().getParcelable(PARAM_BODY));
    }

    /**
     * Package-private, so only classes in this package can implement the executor.
     */
    abstract HttpResult executeHttpRequest(final ExecutionContext context,
                                           final String method,
                                           final Uri uri,
                                           final Map<String, String> httpHeaders,
                                           final HttpBody body) throws ResponseException, RequestCanceledException;

    /**
     * Reads the whole body as UTF-8 through HttpResult.getString, which also closes the stream,
     * and passes the text to the next handler.
     */
    public static class StringResultHandler<T> extends ChainHandler<HttpResult, String, T> {

        public StringResultHandler(ResultHandler<String, T> nextHandler) {
            super(nextHandler);
        }

        @Override
        public final String handleResult(ExecutionContext context, HttpResult rawResult) throws ResponseException, RequestCanceledException {
            return rawResult.getString();
        }
    }

    /**
     * Passes the response stream on unread and still open; closing it is left to the next handler.
     */
    public static class InputStreamResultHandler<T> extends ChainHandler<HttpResult, InputStream, T> {

        public InputStreamResultHandler(ResultHandler<InputStream, T> nextHandler) {
            super(nextHandler);
        }

        @Override
        public final InputStream handleResult(ExecutionContext context, HttpResult rawResult) throws ResponseException, RequestCanceledException {
            return rawResult.getStream();
        }
    }

}
