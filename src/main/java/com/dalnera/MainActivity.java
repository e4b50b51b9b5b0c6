/*
 * Hosts the drawer and one content container whose fragment onSectionAttached swaps. Drawer rows
 * arrive through onNavigationDrawerItemSelected. Each row swaps the section, creates a
 * LocationPost, logs out back to LoginActivity, or starts the photo picker. onActivityResult saves
 * the picked photo both on disk and on the Parse user. The options menu is kept so that fragments
 * and tests can reach it through getMenu.
 */
package com.dalnera;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.widget.Toast;

import com.dalnera.api.LocationPost;
import com.dalnera.fragment.AddFriendFrag;
import com.dalnera.fragment.FriendsFragment;
import com.dalnera.fragment.NavigationDrawerFragment;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The main screen: section 0 is the friends list, section 1 adds a friend; the drawer opens the
 * rest.
 */
public class MainActivity extends ActionBarActivity {
    /**
     * Request code that lets onActivityResult ignore results for any other request.
     */
    private static final int PICK_IMAGE = 1;

    /**
     * Public so NavigationDrawerFragment can read it to open and close the drawer.
     */
    public DrawerLayout mDrawerLayout;
    public NavigationDrawerFragment mNavigationDrawerFragment;
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        // The fragments open the drawer from the home button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On recreation the fragment manager restores the current section itself; adding one here
        // would replace it with the friends list.
        if (savedInstanceState == null) {
            onSectionAttached(0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept for getMenu, which returns null until the options menu is first created.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    public Menu getMenu() {
        return menu;
    }

    public void onSectionAttached(int number) {
        // Any number other than 0 gives the add-friend section, so 1 and unexpected values behave
        // alike.
        Fragment fragment = number == 0 ? new FriendsFragment() : new AddFriendFrag();
        // Lets the section add its own items, such as search and refresh, to the activity's menu.
        fragment.setHasOptionsMenu(true);
        // replace removes the previous section, so the container holds one section at a time.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    public void onNavigationDrawerItemSelected(int position) {
        switch (position) {
            case 0:
            case 1:
                onSectionAttached(position);
                break;
            case 2:
                new LocationPost(this);
                break;
            case 3:
                // Logging out clears the cached session, so the LoginActivity started next shows
                // its form instead of coming straight back here.
                ParseUser.logOut();
                startActivity(new Intent(this, LoginActivity.class));
                // Finishing keeps Back from returning to this signed-out screen.
                finish();
                break;
            case 4:
                startActivityForRes();
                break;
        }
    }

    /**
     * Picks the profile photo; onActivityResult keeps it.
     */
    public void startActivityForRes() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE);
    }

    /**
     * Stores the picked image in a file whose path the drawer reads from "path_<username>", and
     * on the user as "profile_image", which friends' rows show.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result for another request, is ignored.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null) {
            return;
        }
        ParseUser user = ParseUser.getCurrentUser();
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies the stream in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                image.write(buffer, 0, n);
            }
            in.close();
            // One file per username in app-private storage, so picking again overwrites the
            // previous photo.
            File file = new File(getFilesDir(), "profile_" + user.getUsername());
            FileOutputStream out = new FileOutputStream(file);
            out.write(image.toByteArray());
            out.close();
            getSharedPreferences("pref", MODE_PRIVATE).edit()
                    .putString("path_" + user.getUsername(), file.getAbsolutePath()).commit();
            // The same bytes go to the server under a fixed file name, whatever format was picked.
            user.put("profile_image", new ParseFile("profile_image.png", image.toByteArray()));
            // Saved in the background; the local file and the path are already written, so the
            // drawer does not depend on this save.
            user.saveInBackground();
        } catch (IOException e) {
            // Any read or write error skips the remaining steps, so the preference and the user
            // field are not updated.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
