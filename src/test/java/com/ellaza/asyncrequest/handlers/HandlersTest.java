/*
 * Tests the result handlers. The org.json and Jackson parsers are tried on good and broken input.
 * CompoundHandler is checked as a chain of steps built one after another, and ChainHandler as a
 * subclass that transforms input before a fixed next handler. ListConverter converts each element
 * and returns the results sorted. NAME is a shared step that reads "name" from a JSONObject and
 * turns a missing key into a ResponseException.
 */
package com.ellaza.asyncrequest.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalmevik.android.vampirediaries.AppTestRunner;
import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.ResultHandler;
import com.ellaza.asyncrequest.exceptions.ResponseException;
import com.ellaza.asyncrequest.exceptions.ResponseHandleExcception;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class HandlersTest {

    private static final ExecutionContext CONTEXT = ExecutionContext.DEFAULT;

    @Test
    public void jsonParsersReadObjectsAndListsAndRefuseBadInput() throws Exception {
        assertEquals("Elena", new SimpleJSONObjectParser().handle(CONTEXT, "{\"name\":\"Elena\"}").getString("name"));
        assertEquals(3, new SimpleJSONArrayParser().handle(CONTEXT, "[1,2,3]").length());
        try {
            new SimpleJSONObjectParser().handle(CONTEXT, "{broken");
            fail();
        } catch (ResponseHandleExcception e) {
            // The exception keeps the raw text that failed to parse.
            assertEquals("{broken", e.getRawResult());
        }
        try {
            // "{}" is valid JSON but not an array, so the array parser must refuse it.
            new SimpleJSONArrayParser().handle(CONTEXT, "{}");
            fail();
        } catch (ResponseHandleExcception expected) {
        }

        // The Jackson parsers read from a Reader. A small number read into a Map comes back as an
        // Integer, which is why 178 compares equal.
        Map<?, ?> person = new JacksonJSONObjectParser<Map>(Map.class).handle(CONTEXT,
                new StringReader("{\"name\":\"Damon\",\"age\":178}"));
        assertEquals(178, person.get("age"));
        List<Integer> numbers = new JacksonJSONListParser<Integer>(Integer.class).handle(CONTEXT, new StringReader("[3,1,2]"));
        assertEquals(Arrays.asList(3, 1, 2), numbers);
        // Both Jackson parsers get the same truncated JSON, and each must fail with a
        // ResponseException.
        for (ResultHandler<java.io.Reader, ?> jackson : Arrays.<ResultHandler<java.io.Reader, ?>>asList(
                new JacksonJSONObjectParser<Map>(Map.class), new JacksonJSONListParser<Integer>(Integer.class))) {
            try {
                jackson.handle(CONTEXT, new StringReader("[\"not\", {"));
                fail();
            } catch (ResponseException expected) {
            }
        }
    }

    private static final ResultHandler<JSONObject, String> NAME = new ResultHandler<JSONObject, String>() {
        @Override
        public String handle(ExecutionContext context, JSONObject raw) throws ResponseException {
            try {
                return raw.getString("name");
            } catch (JSONException e) {
                throw new ResponseException(e);
            }
        }
    };

    @Test
    public void handlersChainAndListsConvertThenSort() throws Exception {
        // The chain starts with a parser from String to JSONObject, and each addHandler appends a
        // step and sets the new output type. For example, {"name":"Stefan"} becomes a JSONObject,
        // then "Stefan", then 6.
        CompoundHandler<String, Integer> nameLength = new CompoundHandler<String, JSONObject>(new SimpleJSONObjectParser())
                .addHandler(NAME)
                .addHandler(new ResultHandler<String, Integer>() {
                    @Override
                    public Integer handle(ExecutionContext context, String raw) {
                        return raw.length();
                    }
                });
        assertEquals(6, (int) nameLength.handle(CONTEXT, "{\"name\":\"Stefan\"}"));

        // handleResult runs first on the raw string, and its output goes on to the handler given
        // to the constructor, here NAME.
        ChainHandler<String, JSONObject, String> chain = new ChainHandler<String, JSONObject, String>(NAME) {
            @Override
            public JSONObject handleResult(ExecutionContext context, String raw) throws ResponseException {
                return new SimpleJSONObjectParser().handle(context, raw);
            }
        };
        assertEquals("Bonnie", chain.handle(CONTEXT, "{\"name\":\"Bonnie\"}"));

        ListConverter<JSONObject, String> names = new ListConverter<>(NAME);
        // The input comes in as Tyler, Caroline, Elena and must come out sorted alphabetically, so
        // conversion comes first and sorting second.
        assertEquals(Arrays.asList("Caroline", "Elena", "Tyler"), names.handle(CONTEXT, Arrays.asList(
                new JSONObject("{\"name\":\"Tyler\"}"), new JSONObject("{\"name\":\"Caroline\"}"), new JSONObject("{\"name\":\"Elena\"}"))));
        try {
            // A single element without a name fails the whole list.
            names.handle(CONTEXT, Arrays.asList(new JSONObject("{\"name\":\"Tyler\"}"), new JSONObject("{}")));
            fail();
        } catch (ResponseException expected) {
        }
        // An empty input gives an empty list, not an error.
        assertTrue(names.handle(CONTEXT, Arrays.<JSONObject>asList()).isEmpty());
    }
}
