/*
 * Gives every test subclass its shared helpers: REST calls that seed or read server rows, user
 * creation with a MyFriends row, and login through the real LoginActivity. Its waitFor pumps the
 * main looper so Parse callbacks run. Between tests, resetStatics drains Parse's executors, tears
 * Parse down and clears MyFriends' static row. That lets the next test's Application onCreate
 * initialize Parse again.
 */
package com.dalnera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import bolts.Task;

import com.dalnera.fragment.AddFriendFrag;
import com.dalnera.friends.MyFriends;
import com.parse.Parse;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs the app under Robolectric against stubs/parse-server, which must be running. Test data is
 * written through the server's REST API with the master key; names are unique per test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
    static final String SERVER = "http://127.0.0.1:1337/parse/";

    private static boolean cleaned;

    /**
     * The friends list reads one page (1000) of users, so users left by earlier runs are removed
     * first.
     */
    @BeforeClass
    public static void removeOldUsers() throws Exception {
        if (!cleaned) {
            // keys=objectId trims each result to its id, and the limit lets one request list up to
            // 10000 users.
            JSONArray users = rest("GET", "users?keys=objectId&limit=10000", null).getJSONArray("results");
            for (int i = 0; i < users.length(); i++) {
                // Only users are deleted here; rows in other classes stay.
                rest("DELETE", "users/" + users.getJSONObject(i).getString("objectId"), null);
            }
            cleaned = true;
        }
    }

    /**
     * Parse keeps static state that a second initialize in the same JVM refuses, and MyFriends
     * keeps the last row it loaded. Requests still running finish first, so that their callbacks
     * don't land in the next test.
     */
    @After
    public void resetStatics() throws Exception {
        // Parse's network executor is a private static field, so it is reached by reflection.
        Field network = Class.forName("com.parse.ParseRequest").getDeclaredField("NETWORK_EXECUTOR");
        network.setAccessible(true);
        ThreadPoolExecutor requests = (ThreadPoolExecutor) network.get(null);
        ThreadPoolExecutor background = (ThreadPoolExecutor) Task.BACKGROUND_EXECUTOR;
        // A one-element array, so the lambda can update the count.
        int[] quiet = {0};
        waitFor(() -> {
            boolean idle = requests.getActiveCount() == 0 && requests.getQueue().isEmpty()
                    && background.getActiveCount() == 0 && background.getQueue().isEmpty();
            // Idle must hold on three polls in a row, because a task that is just finishing can
            // queue another between two checks.
            quiet[0] = idle ? quiet[0] + 1 : 0;
            return quiet[0] >= 3;
        });
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        // destroy is private; calling it lets initialize succeed again in the next test's
        // application.
        destroy.invoke(null);
        Field row = MyFriends.class.getDeclaredField("lastObject");
        row.setAccessible(true);
        // The first null is the instance, unused for a static field; the second clears the stored
        // row.
        row.set(null, null);
    }

    static JSONObject rest(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        // With the master key the REST calls are not limited by ACLs or class permissions, so
        // tests can read and delete any user's rows.
        connection.setRequestProperty("X-Parse-Application-Id", "dalnera");
        connection.setRequestProperty("X-Parse-Master-Key", "dalnera-master-key");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        // Error responses are read as well, so a failed request returns the server's error object
        // instead of throwing.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The \A delimiter makes next return the whole stream as one token.
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(scanner.next());
        }
    }

    static String unique(String prefix) {
        // Appends eight characters of a random UUID to the prefix, e.g. "bob" plus eight hex
        // digits, which makes clashes with earlier runs' names unlikely.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Creates a user, with password "secret" and a friends row, and returns it. */
    static JSONObject newUser(String prefix) throws Exception {
        String name = unique(prefix);
        // The phone number comes from the name's hash, so users with different names almost always
        // get different numbers.
        JSONObject fields = new JSONObject().put("username", name).put("email", name + "@example.com")
                .put("phone_number", "555" + Math.abs(name.hashCode()));
        // The password goes into a copy, so fields itself never holds it.
        JSONObject user = rest("POST", "users", new JSONObject(fields.toString()).put("password", "secret"));
        // The sent fields are merged into the create response, so tests can read name, email and
        // phone from one object.
        for (String key : new String[] {"username", "email", "phone_number"}) {
            user.put(key, fields.get(key));
        }
        // Gives the user a MyFriends row with all four list fields empty, so the friends list
        // finds a row for them.
        rest("POST", "classes/MyFriends", new JSONObject().put("userObjectId", user.getString("objectId"))
                .put("friendsId", "").put("blockStatus", "").put("blockFriendsId", ""));
        return user;
    }

    /** The rows of the class that match the where clause. */
    static JSONArray find(String className, JSONObject where) throws Exception {
        // The where clause is JSON, URL-encoded into the query string.
        return rest("GET", "classes/" + className + "?where=" + URLEncoder.encode(where.toString(), "UTF-8"), null)
                .getJSONArray("results");
    }

    /** The user's MyFriends row, or null. */
    static JSONObject friendsRow(String userId) throws Exception {
        // optJSONObject(0) returns null when nothing matches, e.g. after a test deletes the row.
        return find("MyFriends", new JSONObject().put("userObjectId", userId)).optJSONObject(0);
    }

    static void setFriends(JSONObject user, String friendsId, String blockStatus) throws Exception {
        // Throws if the user has no MyFriends row.
        String rowId = friendsRow(user.getString("objectId")).getString("objectId");
        // PUT changes only the two fields given; blockFriendsId keeps its value.
        rest("PUT", "classes/MyFriends/" + rowId, new JSONObject().put("friendsId", friendsId).put("blockStatus", blockStatus));
    }

    /** The newest push sent to installations of the named user, or null. */
    static JSONObject pushTo(String username) throws Exception {
        // Newest first, so the first match is the latest push; only the 50 newest are scanned.
        JSONArray pushes = rest("GET", "classes/_PushStatus?order=-createdAt&limit=50", null).getJSONArray("results");
        for (int i = 0; i < pushes.length(); i++) {
            // Each push status stores its target query and its payload as JSON strings, so both
            // are parsed again.
            JSONObject query = new JSONObject(pushes.getJSONObject(i).getString("query"));
            if (username.equals(query.optString("username"))) {
                return new JSONObject(pushes.getJSONObject(i).getString("payload"));
            }
        }
        return null;
    }

    /** Signs the user in as LoginActivity does, without its screen. */
    static void signIn(JSONObject user) throws Exception {
        // A synchronous login on the test thread, which sets Parse's current user without any
        // activity.
        ParseUser.logIn(user.getString("username"), "secret");
    }

    /** Logs the user in on the launcher's screen and opens the main screen it starts. */
    static ActivityController<MainActivity> logInAndOpenMain(JSONObject user) throws Exception {
        // setup runs create, start and resume, so the form is shown and its buttons are wired.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user.getString("username"));
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.loginButton).performClick();
        // The login finishes in the background; when it succeeds, openMain finishes the activity,
        // which ends the wait.
        waitFor(login::isFinishing);
        // Builds MainActivity from the intent LoginActivity started, so the screen starts just as
        // it does in the app.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
    }

    /** Opens the main screen and waits until its friends list has loaded the user's row. */
    static MainActivity openFriendsList(JSONObject user) throws Exception {
        return openFriendsList(logInAndOpenMain(user));
    }

    static MainActivity openFriendsList(ActivityController<MainActivity> screen) throws Exception {
        MainActivity main = screen.get();
        waitFor(() -> friendsListLoaded(main));
        return main;
    }

    /** Whether the friends list on the screen has loaded, which gives it its adapter. */
    static boolean friendsListLoaded(MainActivity main) {
        // The view is null until the friends section's layout exists, which happens only after the
        // fragment transaction runs.
        return main.findViewById(R.id.usersListView) != null
                && ((ListView) main.findViewById(R.id.usersListView)).getAdapter() != null;
    }

    /** Opens the add-friend section from the drawer, after the friends list has pinned the users. */
    static void openAddFriend(MainActivity main) throws Exception {
        // The fragment swap and the suggestion load both happen after this click, hence the wait
        // that follows.
        main.findViewById(R.id.layout_addFriend).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AddFriendFrag
                && main.findViewById(R.id.findfriendname) != null
                && ((AutoCompleteTextView) main.findViewById(R.id.findfriendname)).getAdapter() != null);
    }

    /** Runs the main looper, where Parse posts its callbacks, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polling fails after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs main-looper tasks due in the next 20 ms, which delivers callbacks that Parse
            // posted from background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            // Checked after the condition, so a condition that holds on the last poll still
            // passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives background threads time to progress between polls.
            Thread.sleep(50);
        }
    }
}
