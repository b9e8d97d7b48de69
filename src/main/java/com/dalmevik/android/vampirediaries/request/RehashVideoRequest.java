/*
 * Defines a REST request type together with its builder. The builder is created with the
 * Apache-client HTTP factory and a base URL. newRestApiRequest wraps each built HttpRequest in a
 * RehashVideoRequest, so the builder yields this subtype.
 */
package com.dalmevik.android.vampirediaries.request;

import com.talbetec.android.core.SnappyContext;
import com.ellaza.asyncrequest.requests.http.HttpApacheClientRequest;
import com.ellaza.asyncrequest.requests.http.HttpRequest;
import com.ellaza.asyncrequest.requests.http.HttpRequestFactory;
import com.ellaza.asyncrequest.requests.rest.RestApiRequest;

public class RehashVideoRequest extends RestApiRequest {
    /**
     * One static factory is shared by every builder of this class.
     */
    private static final HttpRequestFactory HTTP_REQUEST_FACTORY = HttpApacheClientRequest.REQUEST_FACTORY;

    public RehashVideoRequest () {
        super();
    }

    public RehashVideoRequest (HttpRequest httpRequest){
        super(httpRequest);
    }

    public static class RequestBuilder extends RestApiRequest.Builder {
        public RequestBuilder(SnappyContext stvContext, String url) {
            super(HTTP_REQUEST_FACTORY);
            setBaseUrl(url);
        }

        /**
         * Called by the base builder to create the request object, so callers receive a
         * RehashVideoRequest.
         */
        @Override
        public RestApiRequest newRestApiRequest(HttpRequest httpRequest) {
            return new RehashVideoRequest(httpRequest);
        }
    }
}
