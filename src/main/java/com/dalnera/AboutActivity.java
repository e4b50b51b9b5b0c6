/*
 * Shows the app name above the about text in a single TextView built in code, which becomes the
 * whole content view with no layout file.
 */
package com.dalnera;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

public class AboutActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView about = new TextView(this);
        about.setText(getString(R.string.app_name) + "\n" + getString(R.string.about_text));
        setContentView(about);
    }
}
