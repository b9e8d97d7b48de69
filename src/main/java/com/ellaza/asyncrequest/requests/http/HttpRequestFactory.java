package com.ellaza.asyncrequest.requests.http;

/**
 * Makes a fresh, empty request of one HTTP client type; the builders then set its URI, method,
 * headers and body.
 */
public interface HttpRequestFactory {

	HttpRequest createHttpRequest();
}
