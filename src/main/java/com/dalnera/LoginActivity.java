/*
 * Either skips straight to MainActivity when Parse already holds a session, or shows a form whose
 * login and sign-up buttons share one click handler. Both paths end in signedIn. On success it
 * stores the username and email in the "pref" preferences, tags this installation with the
 * username and replaces itself with MainActivity. On failure it only shows the server's message.
 */
package com.dalnera;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dalnera.friends.MyFriends;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

/**
 * The launcher: opens MainActivity for a signed-in user, else asks to log in or sign up.
 */
public class LoginActivity extends ActionBarActivity implements View.OnClickListener {
    private EditText username;
    private EditText password;
    private EditText email;
    private EditText phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A session cached from an earlier run skips the form, so the fields stay unset and
        // onClick is never wired.
        if (ParseUser.getCurrentUser() != null) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_login);
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        email = (EditText) findViewById(R.id.email);
        phoneNumber = (EditText) findViewById(R.id.phone_number);
        findViewById(R.id.loginButton).setOnClickListener(this);
        findViewById(R.id.signupButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both paths read the name and password; only sign-up also reads the email and phone
        // fields.
        String name = username.getText().toString();
        String pass = password.getText().toString();
        if (v.getId() == R.id.signupButton) {
            final ParseUser user = new ParseUser();
            user.setUsername(name);
            user.setPassword(pass);
            user.setEmail(email.getText().toString());
            // The phone number is a custom user column, so it goes through put rather than a
            // setter.
            user.put("phone_number", phoneNumber.getText().toString());
            user.signUpInBackground(new SignUpCallback() {
                public void done(ParseException e) {
                    if (e == null) {
                        // The objectId exists only after a successful sign-up, so the new user's
                        // MyFriends row is created here; a failed sign-up creates none.
                        new MyFriends().createNewRow(user.getObjectId());
                    }
                    // signedIn runs on either outcome and decides from e.
                    signedIn(e);
                }
            });
        } else {
            // Any click other than sign-up, which here can only be the login button, logs in.
            ParseUser.logInInBackground(name, pass, new LogInCallback() {
                public void done(ParseUser user, ParseException e) {
                    signedIn(e);
                }
            });
        }
    }

    /**
     * Keeps what the drawer and the pushes need: the name and email in prefs, the name on this
     * installation.
     */
    private void signedIn(ParseException e) {
        if (e != null) {
            // On failure the user stays on this screen with the fields as typed.
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // Reads Parse's current user rather than a callback argument, because a successful sign-up
        // and a successful login both set it.
        ParseUser user = ParseUser.getCurrentUser();
        // The email key includes the username, e.g. user "ann" is stored under "email_ann", so
        // entries for several accounts can sit side by side.
        getSharedPreferences("pref", MODE_PRIVATE).edit()
                .putString("username", user.getUsername())
                .putString("email_" + user.getUsername(), user.getEmail())
                .commit();
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // Pushes to a user are aimed at installations through this username column.
        installation.put("username", user.getUsername());
        // Saved in the background; openMain does not wait for it.
        installation.saveInBackground();
        openMain();
    }

    private void openMain() {
        // finish takes this screen off the back stack, so Back from MainActivity does not return
        // to the form.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
