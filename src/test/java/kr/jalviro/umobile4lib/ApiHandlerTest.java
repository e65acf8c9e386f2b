/*
 * Runs ApiHandler against a stub server that is started before each test and stopped after it,
 * with a GET to the badge_count_api_url resource. With token-user1 the answer must be success true
 * and data 2, compared as a Long because json-simple parses integers that way. Without a token the
 * result must be null.
 */
package kr.jalviro.umobile4lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import kr.jalviro.umobile4lib.common.ApiHandler;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.HashMap;

import pyxis.PyxisStubServer;

public class ApiHandlerTest extends MainActivityTestBase {
    private PyxisStubServer server;

    @Before
    public void startServer() throws Exception {
        server = new PyxisStubServer().start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private JSONObject call(String accessToken) throws Exception {
        HashMap<String, String> param = new HashMap<>();
        param.put("url", string("badge_count_api_url"));
        param.put("method", "GET");
        param.put("accessToken", accessToken);
        return new ApiHandler(param).execute().get();
    }

    @Test
    public void returnsTheParsedAnswerWithTheBearerToken() throws Exception {
        JSONObject answer = call("token-user1");
        assertEquals(true, answer.get("success"));
        assertEquals(2L, answer.get("data"));
    }

    @Test
    public void returnsNullWhenTheCallFails() throws Exception {
        assertNull(call(null));
    }
}
