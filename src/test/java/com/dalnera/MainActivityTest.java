/*
 * Exercises MainActivity and the screens around it under Robolectric. The tests cover launching
 * for a signed-in user, the navigation drawer and its sections, leaving sections while they load,
 * picking a profile photo, the About screen and logging out. Each test opens the activity for a
 * fresh user and acts through view clicks, menu items and shadow-delivered results. It polls with
 * waitFor wherever the app works asynchronously. Activities the app starts are read back from the
 * shadow instead of being launched.
 */
package com.dalnera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnera.fragment.FriendsFragment;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class MainActivityTest extends BackendTest {

    @Test
    public void launcherOpensMainScreenForSignedInUser() throws Exception {
        // With a user already signed in, LoginActivity should finish during setup and start
        // MainActivity instead of showing its form.
        signIn(newUser("amy"));
        LoginActivity launcher = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerShowsUserAndOpensSections() throws Exception {
        JSONObject user = newUser("dan");
        // Each section is left only once it has loaded, as its spinner lets a user do.
        MainActivity main = openFriendsList(user);
        waitFor(() -> main.findViewById(R.id.profile_name) != null);
        assertEquals(user.getString("username"), ((TextView) main.findViewById(R.id.profile_name)).getText().toString());
        // Clicking the home item is how the test opens the drawer.
        shadowOf(main).clickMenuItem(android.R.id.home);
        // Nothing draws under Robolectric; computeScroll moves the drawer as a frame would.
        waitFor(() -> {
            main.mDrawerLayout.computeScroll();
            return main.mDrawerLayout.isDrawerVisible(GravityCompat.START);
        });

        // Going to another section and back checks that the friends fragment is placed in the
        // container again and reloads.
        openAddFriend(main);
        main.findViewById(R.id.layout_friends).performClick();
        // Both conditions are needed, because the fragment can be in place before its list has
        // loaded.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FriendsFragment
                && friendsListLoaded(main));
    }

    /** A section left while it loads doesn't crash, and one left keeps no receiver. */
    @Test
    public void leftSectionsLetGo() throws Exception {
        MainActivity main = openFriendsList(newUser("kim"));
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        openAddFriend(main);
        // Item 0 is selected directly, and the wait after it expects the friends list to come
        // back.
        main.onNavigationDrawerItemSelected(0);
        waitFor(() -> friendsListLoaded(main));
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(main);
        // sendBroadcastSync delivers to registered receivers before it returns, so the toast check
        // right after sees what they did.
        broadcasts.sendBroadcastSync(new Intent("com.dalnera.MainActivity"));
        broadcasts.sendBroadcastSync(new Intent("com.sinch.messagingtutorial.app.ListUsersActivity"));
        assertTrue(ShadowToast.showedToast("Messaging service failed to start"));
    }

    @Test
    public void pickedPhotoShowsInDrawerAndIsStored() throws Exception {
        JSONObject user = newUser("pat");
        ActivityController<MainActivity> controller = logInAndOpenMain(user);
        MainActivity main = controller.get();
        waitFor(() -> main.findViewById(R.id.layout_profile) != null);
        main.findViewById(R.id.layout_profile).performClick();
        // The profile row should start an ACTION_PICK for a result. The recorded intent is reused
        // below to deliver that result.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 bitmap compressed to PNG gives real image bytes that the app can decode.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri image = Uri.parse("content://media/external/images/media/7");
        // The URI only has to be readable through the shadow content resolver, which serves these
        // PNG bytes for it.
        shadowOf(main.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        // Pausing and resuming runs onResume again after the result, as returning from a picker
        // would.
        controller.pause().resume();

        // DrawerAdapter shows the email together with the photo.
        waitFor(() -> ((ImageView) main.findViewById(R.id.profile_image)).getDrawable() != null);
        // Expects the email to be the username at example.com.
        assertEquals(user.getString("username") + "@example.com", ((TextView) main.findViewById(R.id.profile_email)).getText().toString());
        // Polls the user's REST row until it has a profile_image field.
        waitFor(() -> rest("GET", "users/" + user.getString("objectId"), null).has("profile_image"));
    }

    @Test
    public void aboutShowsTheApp() throws Exception {
        MainActivity main = logInAndOpenMain(newUser("ivy")).get();
        shadowOf(main).clickMenuItem(R.id.action_about);
        Intent about = shadowOf(main).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The About screen's first content child is a TextView whose text should begin with the
        // app name and a newline.
        TextView text = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.getText().toString().startsWith("Dalnera\n"));
    }

    @Test
    public void logOutReturnsToSignIn() throws Exception {
        MainActivity main = logInAndOpenMain(newUser("leo")).get();
        waitFor(() -> main.findViewById(R.id.layout_logout) != null);
        main.findViewById(R.id.layout_logout).performClick();
        // No wait is used here, so logging out must clear the current Parse user synchronously
        // within the click.
        assertNull(ParseUser.getCurrentUser());
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
