/*
 * Runs one HTTP request on an AsyncTask background thread, using url, method and an optional
 * accessToken from the param map, and parses the UTF-8 body as a JSON object. Callers block on
 * execute().get() for the result. Network failures, HTTP error statuses, parse failures and
 * non-object bodies are all logged and yield null.
 */
package kr.jalviro.umobile4lib.common;

import android.os.AsyncTask;
import android.util.Log;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * 서버 API 호출: param 의 url, method, accessToken(있으면 Bearer 인증)으로 요청하고
 * 응답 JSON 을 돌려준다. 실패하면 null.
 */
public class ApiHandler extends AsyncTask<Void, Void, JSONObject> {
    private final HashMap<String, String> param;

    public ApiHandler(HashMap<String, String> param) {
        this.param = param;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(param.get("url")).openConnection();
            connection.setRequestMethod(param.get("method"));
            // Connecting and each read give up after 5 seconds; the resulting IOException leads to
            // the null return.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (param.get("accessToken") != null) {
                connection.setRequestProperty("Authorization", "Bearer " + param.get("accessToken"));
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                // A JSON array or a bare value fails this cast and is caught as
                // ClassCastException.
                return (JSONObject) new JSONParser().parse(reader);
            }
        } catch (IOException | ParseException | ClassCastException e) {
            Log.e("ApiHandler", param.get("url") + " Error! " + e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
