/*
 * Checks the OAuth 1.0 HMAC-SHA1 signatures SnappyRequest builders produce by recomputing them
 * from the built HttpRequest alone. checkSignature parses the Authorization header and collects
 * the parameters from the query for GET or the form body for POST. It adds the header's oauth_
 * fields except the signature, sorts them and builds the base string. It then signs that string
 * with both secrets and compares the result. The second test checks that a route's is_signed and
 * is_secure flags decide signing and the https scheme.
 */
package com.talbetec.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalmevik.android.vampirediaries.AppTestRunner;
import com.dalmevik.android.vampirediaries.Backend;
import com.dalmevik.android.vampirediaries.app.TVDApp;
import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.requests.http.HttpRequest;
import com.ellaza.asyncrequest.requests.http.HttpResult;
import com.ellaza.asyncrequest.requests.rest.RestApiRequest;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** OAuth 1.0 HMAC-SHA1 signing of the requests SnappyRequest builds, checked against RFC 5849. */
@RunWith(AppTestRunner.class)
public class SnappyRequestSigningTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * URLEncoder does form encoding (space as '+', '*' kept, '~' as %7E); the three replacements
     * turn it into percent-encoding, e.g. "G ~*" becomes "G%20~%2A".
     */
    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /** Recomputes the signature from what goes over the wire and returns the header's fields. */
    private static Map<String, String> checkSignature(HttpRequest http, String consumerSecret, String tokenSecret)
            throws Exception {
        String header = http.getHeaders().get("Authorization");
        // The header must begin with an empty realm followed by the consumer key.
        assertTrue(header, header.startsWith("OAuth realm=\"\", oauth_consumer_key=\""));
        Map<String, String> oauth = new LinkedHashMap<>();
        // Captures every name="value" pair, realm included; the oauth_ prefix check below filters
        // out realm.
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        while (m.find()) {
            oauth.put(m.group(1), m.group(2));
        }
        String uri = http.getUri().toString();
        // GET carries parameters in the encoded query; POST is expected to carry them in a string
        // form body.
        String query = "GET".equals(http.getMethod()) ? http.getUri().getEncodedQuery()
                : ((HttpRequest.StringBody) http.getBody()).getString();
        List<String> params = new ArrayList<>();
        for (String pair : query.split("&")) {
            String[] nv = pair.split("=", 2);
            // Each pair is decoded and re-encoded so the comparison does not depend on how the
            // request encoded it; the limit of 2 keeps any '=' inside a value.
            params.add(enc(URLDecoder.decode(nv[0], "UTF-8")) + "=" + enc(URLDecoder.decode(nv[1], "UTF-8")));
        }
        for (Map.Entry<String, String> f : oauth.entrySet()) {
            if (f.getKey().startsWith("oauth_") && !f.getKey().equals("oauth_signature")) {
                // Header values are added as sent, already percent-encoded.
                params.add(f.getKey() + "=" + f.getValue());
            }
        }
        // Sorting whole encoded name=value strings orders by name and then by value, which places
        // repeated names such as time_zone deterministically.
        Collections.sort(params);
        // Base string: method, the URL without its query, and the joined parameters, each encoded
        // and joined by '&'.
        String base = http.getMethod() + "&" + enc(uri.contains("?") ? uri.substring(0, uri.indexOf('?')) : uri)
                + "&" + enc(String.join("&", params));
        Mac mac = Mac.getInstance("HmacSHA1");
        // The HMAC key is the encoded consumer secret and the encoded token secret joined by '&'.
        mac.init(new SecretKeySpec((enc(consumerSecret) + "&" + enc(tokenSecret)).getBytes("UTF-8"), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8")));
        // The header holds the Base64 signature percent-encoded, so it is decoded before
        // comparing.
        assertEquals(expected, URLDecoder.decode(oauth.get("oauth_signature"), "UTF-8"));
        return oauth;
    }

    private static HttpRequest http(RestApiRequest request) {
        // The builder keeps the HttpRequest it built in the request arguments under HTTP_REQUEST.
        return request.getRequestArguments().getParcelable("HTTP_REQUEST");
    }

    private static SnappyContext prepared() throws InterruptedException {
        TVDApp app = TVDApp.getInstance();
        app.prepareAsync();
        Backend.waitFor("the app prepared", app::isPrepared);
        return app.getSnappyContext();
    }

    @Test
    public void signedRequestsCarryParamsEncodedSortedAndSignedWithBothSecrets() throws Exception {
        SnappyContext context = prepared();
        String consumerSecret = context.getConfig().getProperty(SnappyConfigKeys.API_CONSUMER_SECRET);
        String tokenSecret = context.getAccessToken().getSecret();

        // POST: form body, values percent-encoded as RFC 3986 wants (space %20, '~' kept, '*' %2A)
        RestApiRequest create = new SnappyRequest.CreateUserRequestBuilder(context).setUsername("Elena G~*").getRequest();
        HttpRequest post = http(create);
        assertEquals("POST", post.getMethod());
        assertEquals("application/x-www-form-urlencoded", post.getHeaders().get("Content-Type"));
        assertTrue(((HttpRequest.StringBody) post.getBody()).getString().contains("username=Elena%20G~%2A"));
        Map<String, String> oauth = checkSignature(post, consumerSecret, tokenSecret);
        assertEquals(context.getAccessToken().getKey(), oauth.get("oauth_token"));
        assertEquals("HMAC-SHA1", oauth.get("oauth_signature_method"));
        assertEquals("1.0", oauth.get("oauth_version"));
        // oauth_timestamp is in seconds and may differ from now by up to 5.
        assertEquals(System.currentTimeMillis() / 1000, Long.parseLong(oauth.get("oauth_timestamp")), 5);
        // Executing against the test backend confirms the server accepts the signature and decodes
        // the username back to its raw form.
        HttpResult created = create.execute(ExecutionContext.DEFAULT);
        assertEquals(200, created.getCode());
        assertTrue(created.getString().contains("\"username\":\"Elena G~*\""));

        // GET: the parameters, repeated ones too, travel in the query, which the signed URL leaves out
        HttpRequest get = http(new SnappyRequest.ScheduleRequestBuilder(context).getRequest());
        assertEquals("GET", get.getMethod());
        // Both time_zone values enter the signed parameter list separately.
        assertEquals(2, get.getUri().getQueryParameters("time_zone").size());
        checkSignature(get, consumerSecret, tokenSecret);
        assertEquals(200, new SnappyRequest.ScheduleRequestBuilder(context).getRequest().execute(ExecutionContext.DEFAULT).getCode());
    }

    @Test
    public void aRouteWithoutFlagsIsPlainAndASecureRouteGetsHttpsOnce() throws Exception {
        SnappyContext context = prepared();
        JSONObject route = context.getStartInfo().getRoutesInto().getJSONObject("schedule");
        route.remove("is_signed");
        // With both flags gone the route must be unsigned and keep the backend's plain http host.
        route.remove("is_secure");
        HttpRequest plain = http(new SnappyRequest.ScheduleRequestBuilder(context).getRequest());
        assertNull(plain.getHeaders().get("Authorization"));
        assertTrue(plain.getUri().toString(), plain.getUri().toString().startsWith("http://127.0.0.1:8089/"));

        route.put("is_secure", true);
        // With is_secure set, an http host is switched to https and an https host is kept as it is
        // rather than prefixed again.
        for (String host : new String[] {"http://api.example.test/v1/", "https://api.example.test/v1/"}) {
            route.put("host", host);
            String uri = http(new SnappyRequest.ScheduleRequestBuilder(context).getRequest()).getUri().toString();
            assertTrue(uri, uri.startsWith("https://api.example.test/v1/"));
        }
    }
}
