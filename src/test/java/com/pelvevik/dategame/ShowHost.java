package com.pelvevik.dategame;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The show's host and the other phones, as plain HTTP clients of the stand-in game server
 * (stubs/gameserver/routes_show.py): the host starts a show and steps it along at the test's pace.
 */
final class ShowHost {
    static final String API = "https://quiz-backend.example/api/v5/";

    private ShowHost() {
    }

    static JSONObject post(String path, String jwt, String... form) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < form.length; i += 2) {
            params.put(form[i], form[i + 1]);
        }
        return new JSONObject(new WebRequest().makeWebServiceCall(API + path, WebRequest.POST, params, jwt));
    }

    static JSONObject get(String path, String jwt) throws Exception {
        return new JSONObject(new WebRequest().GetServiceCallSecure(API + path, jwt));
    }

    /** A new user signed in by email; returns the jwt. */
    static String register(String email) throws Exception {
        return new JSONObject(new WebRequest().makeWebServiceCall("https://service.example/api/v5/registerEmail",
                WebRequest.POST, map("fullphone", email, "countrycode", "", "phoneonly", email), "")).getString("jwt");
    }

    /** A new user who names the given user as upline in the settings: one extra life for that user. */
    static void invite(String upline) throws Exception {
        String email = "z" + System.nanoTime() + "@mail.example";
        JSONObject r = post("updateUpline", register(email), "phonenumber", email, "upline", upline, "age", "30");
        if (!r.getBoolean("success")) {
            throw new AssertionError(r.toString());
        }
    }

    private static HashMap<String, String> map(String... kv) {
        HashMap<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Starts a show (after ending any left running) with questions {question, A, B, C, right}; returns its quizIDSession. */
    static String start(int prize, String[]... questions) throws Exception {
        end();
        StringBuilder q = new StringBuilder();
        for (String[] x : questions) {
            q.append(q.length() == 0 ? "" : ",").append(String.format(
                    "{\"question\":\"%s\",\"answers\":[\"%s\",\"%s\",\"%s\"],\"right\":%s}", (Object[]) x));
        }
        JSONObject r = post("admin/showStart", "", "show", "{\"prize\":" + prize + ",\"delay\":3,\"questions\":[" + q + "]}");
        if (!r.getBoolean("success")) {
            throw new AssertionError(r.toString());
        }
        return r.getJSONObject("data").getString("quizIDSession");
    }

    /** The host's next step; returns what the server sent and computed. */
    static JSONObject next() throws Exception {
        return post("admin/showNext", "");
    }

    static JSONObject state(String session) throws Exception {
        return post("admin/showState", "", "quizIDSession", session).getJSONObject("data");
    }

    /** Steps any running show to its end, so that the next test can start one. */
    static void end() throws Exception {
        for (int i = 0; i < 20 && next().getBoolean("success"); i++) {
        }
    }
}
