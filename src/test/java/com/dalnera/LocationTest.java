/*
 * Drives the drawer's geo-locations entry under Robolectric and checks the AnywallPost rows it
 * saves to the backend. Each test grants location permissions, sets up the shadow
 * LocationManager's providers, opens MainActivity for a fresh user, clicks the entry, then polls
 * the backend until the expected number of posts appears. One test seeds a cached network
 * position; the other turns the network provider off and feeds a GPS fix only after the click.
 */
package com.dalnera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LocationTest extends BackendTest {

    /**
     * Filters on userObjectId so that only this user's posts are counted.
     */
    private static JSONArray postsOf(JSONObject user) throws Exception {
        return find("AnywallPost", new JSONObject().put("userObjectId", user.getString("objectId")));
    }

    /** Grants the location permissions and returns the LocationManager the app sees. */
    private static LocationManager locationsAllowed() {
        // Both permissions are granted on the application's shadow before any activity asks for
        // them. Shadow settings made on the returned service are what the app then reads.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static MainActivity openMainWithDrawer(JSONObject me) throws Exception {
        MainActivity main = logInAndOpenMain(me).get();
        // The drawer rows appear only after the activity starts, so clicking before this view
        // exists would call performClick on null.
        waitFor(() -> main.findViewById(R.id.layout_geoLocations) != null);
        return main;
    }

    @Test
    public void geoLocationsPostsLastKnownPositionEachTime() throws Exception {
        LocationManager locations = locationsAllowed();
        // With network enabled and a cached position of 59.91, 10.75, the click can post straight
        // from the last known location without waiting for a fix.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(59.91);
        here.setLongitude(10.75);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        JSONObject me = newUser("me");
        MainActivity main = openMainWithDrawer(me);

        main.findViewById(R.id.layout_geoLocations).performClick();
        // The save is asynchronous, so the backend is polled rather than checked right after the
        // click.
        waitFor(() -> postsOf(me).length() == 1);
        JSONObject post = postsOf(me).getJSONObject(0);
        // The 1e-9 tolerance covers the double's trip through JSON and still catches swapped
        // coordinates.
        assertEquals(59.91, post.getJSONObject("location").getDouble("latitude"), 1e-9);
        assertEquals(10.75, post.getJSONObject("location").getDouble("longitude"), 1e-9);
        assertFalse(post.getString("text").isEmpty());
        assertEquals(me.getString("objectId"), post.getJSONObject("user").getString("objectId"));
        assertEquals(me.getString("username"), post.getString("userName"));
        // The read flag under the ACL's "*" key makes the post readable by everyone.
        assertTrue(post.getJSONObject("ACL").getJSONObject("*").getBoolean("read"));
        // The state is kept per user under poststate_ plus the username in the "pref" file. The
        // empty default keeps the check false until it is written.
        waitFor(() -> "posted".equals(main.getSharedPreferences("pref", 0).getString("poststate_" + me.getString("username"), "")));

        // A later post saves another row.
        main.findViewById(R.id.layout_geoLocations).performClick();
        // Waiting for exactly two rows shows that a repeated click is not skipped once the state
        // reads "posted".
        waitFor(() -> postsOf(me).length() == 2);
    }

    @Test
    public void geoLocationsPostsFirstFixWhenNoneIsCached() throws Exception {
        LocationManager locations = locationsAllowed();
        // With network off, GPS on and no cached location set, the app has to wait for a location
        // update.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        JSONObject me = newUser("me");
        MainActivity main = openMainWithDrawer(me);

        main.findViewById(R.id.layout_geoLocations).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.0);
        fix.setLongitude(139.0);
        // The fix arrives only after the click, so the post can only come from a listener that the
        // click registered.
        shadowOf(locations).simulateLocation(fix);
        waitFor(() -> postsOf(me).length() == 1);
        JSONObject location = postsOf(me).getJSONObject(0).getJSONObject("location");
        assertEquals(35.0, location.getDouble("latitude"), 1e-9);
        assertEquals(139.0, location.getDouble("longitude"), 1e-9);
    }
}
