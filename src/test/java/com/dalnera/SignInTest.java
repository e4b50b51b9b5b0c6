/*
 * Drives LoginActivity's sign-up and log-in under Robolectric. Sign-up fills every field and then
 * checks the started MainActivity, the current Parse user, the new friends row, the saved
 * preferences and the installation record. It polls wherever the backend answers later. A wrong
 * password is checked through its toast.
 */
package com.dalnera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends BackendTest {

    @Test
    public void signUpOpensMainScreen() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The name from unique is kept so the username and the email built from it can be checked
        // below.
        String name = unique("ann");
        ((EditText) login.findViewById(R.id.username)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        ((EditText) login.findViewById(R.id.email)).setText(name + "@example.com");
        ((EditText) login.findViewById(R.id.phone_number)).setText("5551234");
        login.findViewById(R.id.signupButton).performClick();
        // Sign-up is asynchronous. The activity finishing marks that it completed and started the
        // next screen.
        waitFor(() -> login.isFinishing());

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
        assertEquals("5551234", ParseUser.getCurrentUser().getString("phone_number"));
        String userId = ParseUser.getCurrentUser().getObjectId();
        waitFor(() -> friendsRow(userId) != null);
        // A new user's friends row starts with an empty blockFriendsId string rather than a
        // missing field.
        assertEquals("", friendsRow(userId).getString("blockFriendsId"));
        // The "pref" file holds the username and, under "email_" plus the username, the email.
        assertEquals(name, login.getSharedPreferences("pref", 0).getString("username", ""));
        assertEquals(name + "@example.com", login.getSharedPreferences("pref", 0).getString("email_" + name, ""));
        // Pushes find the user's devices by the installation's "username".
        waitFor(() -> find("_Installation", new JSONObject().put("username", name)).length() == 1);
    }

    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(unique("nobody"));
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        login.findViewById(R.id.loginButton).performClick();
        // The error toast appears only after the backend replies, so the test waits for any toast
        // before checking its text.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Invalid username/password.", ShadowToast.getTextOfLatestToast());
    }
}
