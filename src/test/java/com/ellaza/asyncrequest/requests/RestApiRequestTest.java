/*
 * Runs RestApiRequest through both of its builders against LocalServer, whose echo shows the
 * method, path, query, X-Test header and body as received. The tests check where params go for
 * each HTTP method, how they are encoded and how they join an existing query. They also check
 * UTF-8 string bodies, status codes, and that a port with no listener gives ConnectionException.
 */
package com.ellaza.asyncrequest.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalmevik.android.vampirediaries.AppTestRunner;
import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.LocalServer;
import com.ellaza.asyncrequest.exceptions.ConnectionException;
import com.ellaza.asyncrequest.requests.http.HttpRequest;
import com.ellaza.asyncrequest.requests.http.HttpResult;
import com.ellaza.asyncrequest.requests.rest.RestApiRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.ServerSocket;

@RunWith(AppTestRunner.class)
public class RestApiRequestTest {

    @Rule
    public LocalServer server = new LocalServer();

    /**
     * Returns new builders on every call, so each request starts from an empty builder.
     */
    private static RestApiRequest.AbstractBuilder[] bothClients() {
        return new RestApiRequest.AbstractBuilder[] {new RestApiRequest.ApacheClientBuilder(), new RestApiRequest.URLBuilder()};
    }

    private HttpResult call(RestApiRequest.AbstractBuilder builder, String method) throws Exception {
        // The base "/api" and the action "items" join into "/api/items". "a b&c" must be encoded
        // as a%20b%26c, with the space as %20 and the ampersand escaped.
        return builder.setBaseUrl(server.url("/api")).setAction("items").setHttpMethod(method)
                .addParam("q", "a b&c").addParam("n", "1").addHeader("X-Test", method.toLowerCase())
                .getRequest().execute(ExecutionContext.DEFAULT);
    }

    @Test
    public void paramsGoInTheUrlForGetAndDeleteAndInTheBodyForPostAndPutOverEitherClient() throws Exception {
        for (int i = 0; i < 2; i++) {
            String client = i == 0 ? "Apache: " : "URL: ";
            HttpResult get = call(bothClients()[i], "GET");
            assertEquals(client, 200, get.getCode());
            // GET sends nothing after the header line, so the echo ends with an empty body.
            assertEquals(client, "GET /api/items?q=a%20b%26c&n=1\nX-Test: get\n", get.getString());
            assertEquals(client, "DELETE /api/items?q=a%20b%26c&n=1\nX-Test: delete\n", call(bothClients()[i], "DELETE").getString());
            // POST and PUT carry the same encoded params as the body and add nothing to the URL.
            assertEquals(client, "POST /api/items\nX-Test: post\nq=a%20b%26c&n=1", call(bothClients()[i], "POST").getString());
            assertEquals(client, "PUT /api/items\nX-Test: put\nq=a%20b%26c&n=1", call(bothClients()[i], "PUT").getString());
            // No method or action is set here. A 404 must come back through getCode rather than as
            // an exception.
            HttpResult missing = bothClients()[i].setBaseUrl(server.url("/status/404")).getRequest().execute(ExecutionContext.DEFAULT);
            assertEquals(client, 404, missing.getCode());
        }
    }

    @Test
    public void paramsJoinAQueryAlreadyInTheUrlAndStringBodiesGoAsUtf8OverEitherClient() throws Exception {
        for (RestApiRequest.AbstractBuilder builder : bothClients()) {
            builder.setBaseUrl(server.url("/api/items?page=2")).setHttpMethod("GET").addParam("n", "1");
            // The param is appended with "&" after the query already in the base URL.
            assertEquals("GET /api/items?page=2&n=1\nX-Test: null\n", builder.getRequest().execute(ExecutionContext.DEFAULT).getString());
        }
        for (RestApiRequest.AbstractBuilder builder : bothClients()) {
            // Cyrillic text shows that the body is sent as UTF-8 bytes, since the server decodes
            // the body as UTF-8.
            builder.setBaseUrl(server.url("/api/items")).setHttpMethod("POST").setBody(new HttpRequest.StringBody("Елена Гилберт"));
            assertEquals("POST /api/items\nX-Test: null\nЕлена Гилберт", builder.getRequest().execute(ExecutionContext.DEFAULT).getString());
        }
    }

    @Test
    public void aServerThatCannotBeReachedGivesConnectionExceptionOverEitherClient() throws Exception {
        int port;
        // Opening and closing a socket on port 0 yields a port that was just free and now has no
        // listener, so a connection there fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        for (RestApiRequest.AbstractBuilder builder : bothClients()) {
            try {
                builder.setBaseUrl("http://127.0.0.1:" + port + "/").setHttpMethod("GET").getRequest()
                        .execute(ExecutionContext.DEFAULT);
                fail(builder.getClass().getSimpleName());
            } catch (ConnectionException expected) {
            }
        }
    }
}
