package com.pelvevik.dategame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

/** Test helper: a signed-in user of the stand-in game server (stubs/gameserver, started by `mvn test`). */
class StandIn {

    static final String API = "https://app.example/api/v5/";

    final String id = "u" + (100000 + new Random().nextInt(900000)) + "@mail.example";
    final String jwt;

    /** Registers a new user by email and stores the login as RegisterEmailActivity does. */
    StandIn() throws Exception {
        // a device starts the manifest's content providers with the app (Robolectric only on first use): the
        // Facebook SDK's initialiser, which the logout needs
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.pelvevik.dategame.FacebookInitProvider").close();
        HashMap<String, String> form = new HashMap<>();
        form.put("fullphone", id);
        form.put("countrycode", "");
        form.put("phoneonly", id);
        jwt = new JSONObject(new WebRequest().makeWebServiceCall(API + "registerEmail", WebRequest.POST, form, "")).getString("jwt");
        prefs().edit().putString("countrycode", "").putString("phonenumber", id).putString("jwt", jwt)
                .putString("loggedin", "1").commit();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SAVED_SHARED_DATA, Context.MODE_PRIVATE);
    }

    /** The stand-in's reply to a GET of API + path, as this user. */
    JSONObject get(String path) throws Exception {
        return new JSONObject(new WebRequest().GetServiceCallSecure(API + path, jwt));
    }

    /** POSTs name/value pairs to API + path as this user; the stand-in's reply. */
    JSONObject post(String path, String... pairs) throws Exception {
        HashMap<String, String> form = new HashMap<>();
        form.put("phonenumber", id);
        for (int i = 0; i < pairs.length; i += 2) form.put(pairs[i], pairs[i + 1]);
        return new JSONObject(new WebRequest().makeWebServiceCall(API + path, WebRequest.POST, form, jwt));
    }

    /** A step of the show's host (routes_show.py admin endpoints): "showStart" with the show, or "showNext". */
    static JSONObject host(String step, String... pairs) throws Exception {
        HashMap<String, String> form = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) form.put(pairs[i], pairs[i + 1]);
        JSONObject reply = new JSONObject(new WebRequest().makeWebServiceCall(API + "admin/" + step, WebRequest.POST, form, ""));
        if (!reply.getBoolean("success")) throw new AssertionError(step + ": " + reply.getString("reason"));
        return reply;
    }

    static final String SHOW = "{\"prize\": 1000, \"delay\": 0, \"questions\": "
            + "[{\"question\": \"2 + 2?\", \"answers\": [\"3\", \"4\", \"5\"], \"right\": 2}]}";

    /** Plays a one-question show on the stand-in, which this user (its only player) answers right and wins. */
    void winAShow() throws Exception {
        host("showStart", "show", SHOW);
        get("quisStatus/" + id);
        post("sendPoll", "id", host("showNext").getJSONObject("data").getString("questionId"), "answer", "2");
        for (int step = 0; step < 4; step++) host("showNext");  // statistics, finish, winners, to the dashboard
    }

    /** This user's profile as the stand-in holds it (userDetails' data). */
    JSONObject details() throws Exception {
        return get("userDetails/" + id).getJSONObject("data");
    }

    private static final Map<Activity, List<Object>> OPENED = new WeakHashMap<>();

    /** Every screen the activity has started so far, in order (their classes, or the intents' actions). */
    static List<Object> opened(Activity a) throws Exception {
        List<Object> all = OPENED.computeIfAbsent(a, k -> new ArrayList<>());
        int at = all.size();
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            all.add(at, i.getComponent() == null ? i.getAction() : Class.forName(i.getComponent().getClassName()));
        }
        return all;
    }

    /** Waits until the activity has started screen c n times. */
    static void waitForStart(Activity a, Class<?> c, int n) throws Exception {
        Device.waitFor(() -> Collections.frequency(opened(a), c) >= n);
    }

    static String serverLog() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/.run/gameserver.log")), StandardCharsets.UTF_8);
    }
}
