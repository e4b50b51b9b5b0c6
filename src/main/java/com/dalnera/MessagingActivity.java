/*
 * Fills the screen with a single TextView. Once the background lookup of the user with the
 * RECIPIENT_ID objectId returns, it shows that user's name, or the error message if the lookup
 * fails.
 */
package com.dalnera;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * The conversation screen for the user whose objectId is the extra RECIPIENT_ID.
 */
public class MessagingActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView recipientName = new TextView(this);
        setContentView(recipientName);
        ParseUser.getQuery().getInBackground(getIntent().getStringExtra("RECIPIENT_ID"), new GetCallback<ParseUser>() {
            public void done(ParseUser user, ParseException e) {
                // Parse delivers this callback on the main thread, so the view can be set
                // directly.
                recipientName.setText(e == null ? user.getUsername() : e.getMessage());
            }
        });
    }
}
