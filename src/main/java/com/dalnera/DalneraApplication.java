/*
 * Runs once per process before any activity or receiver starts, so every screen finds Parse
 * already set up.
 */
package com.dalnera;

import android.app.Application;

import com.dalnera.api.AnywallPost;
import com.parse.Parse;
import com.parse.ParseObject;

/**
 * Connects Parse, with its local datastore, to the backend named in the parse_* settings.
 */
public class DalneraApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering the subclass before initialize lets queries on the AnywallPost class return
        // AnywallPost objects rather than plain ParseObjects.
        ParseObject.registerSubclass(AnywallPost.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());
    }
}
