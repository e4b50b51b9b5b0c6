package com.dalnera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.Parse;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Runs the app under Robolectric against stubs/parse-server, which must be running. Test data is
 * written through the server's REST API with the master key; names are unique per test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
    static final String SERVER = "http://127.0.0.1:1337/parse/";

    /** Parse keeps static state that a second initialize in the same JVM refuses. */
    @After
    public void resetParse() throws Exception {
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    static JSONObject rest(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "dalnera");
        connection.setRequestProperty("X-Parse-Master-Key", "dalnera-master-key");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(scanner.next());
        }
    }

    static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Creates a user with a friends row and returns it; its session token stays in "sessionToken". */
    static JSONObject newUser(String prefix) throws Exception {
        String name = unique(prefix);
        JSONObject user = rest("POST", "users", new JSONObject().put("username", name).put("password", "secret")
                .put("email", name + "@example.com").put("phone_number", "555" + name.hashCode()));
        user.put("username", name);
        rest("POST", "classes/MyFriends", new JSONObject().put("userObjectId", user.getString("objectId"))
                .put("friendsId", "").put("blockStatus", "").put("blockFriendsId", ""));
        return user;
    }

    /** The user's MyFriends row, or null. */
    static JSONObject friendsRow(String userId) throws Exception {
        String where = new JSONObject().put("userObjectId", userId).toString();
        return rest("GET", "classes/MyFriends?where=" + java.net.URLEncoder.encode(where, "UTF-8"), null)
                .getJSONArray("results").optJSONObject(0);
    }

    static void setFriends(JSONObject user, String friendsId, String blockStatus) throws Exception {
        String rowId = friendsRow(user.getString("objectId")).getString("objectId");
        rest("PUT", "classes/MyFriends/" + rowId, new JSONObject().put("friendsId", friendsId).put("blockStatus", blockStatus));
    }

    /** Signs the user in as LoginActivity does, without its screen. */
    static void signIn(JSONObject user) throws Exception {
        ParseUser.become(user.getString("sessionToken"));
    }

    /** Runs the main looper, where Parse posts its callbacks, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
