/*
 * Shows the signed-in user's friends as a searchable list and opens a conversation when one is
 * tapped. On each resume it creates a MyFriends for the current user and passes it this fragment.
 * getMyFriends takes a MyFriends result, fetches up to 1000 other users from the server and pins
 * them locally. It keeps the users whose ids appear in the friend list and stores the friend ids
 * and block status in the shared "pref" preferences, while failedGetMyFriend handles the failure
 * states. The options menu drives the navigation drawer, a refresh that reloads with a spinner in
 * the refresh item, search filtering of the adapter, and the profile and about screens.
 */
package com.dalnera.fragment;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dalnera.AboutActivity;
import com.dalnera.MainActivity;
import com.dalnera.MessagingActivity;
import com.dalnera.R;
import com.dalnera.adapter.UserAdapter;
import com.dalnera.friends.MyFriends;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FriendsFragment extends Fragment {
    private ProgressDialog progressDialog;
    private UserAdapter listUserAdapter;
    private ListView usersListView;
    /**
     * Friends in display order; cleared and refilled on each successful load, then handed to
     * UserAdapter and to openConversation.
     */
    private ArrayList<ParseUser> users = new ArrayList<ParseUser>();
    private ArrayList<String> names;
    private String currentUserId;
    private BroadcastReceiver receiver = null;
    private Menu myMenu = null;
    /**
     * Stays null until the refresh item is first tapped, so the start and finish refresh helpers
     * do nothing on the first automatic load.
     */
    private MenuItem refreshMenuItem = null;

    private NavigationDrawerFragment mNavigationDrawerFragment = null;
    private boolean drawerFlag = true;
    /**
     * Drawer pieces taken from MainActivity in onCreateView; the home item uses the layout to open
     * or close the drawer.
     */
    DrawerLayout mDrawerLayout = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Casts the host to MainActivity, so this fragment works only inside that activity.
        getDrawerLayoutElement();
        // The dialog stays up until getMyFriends' callback or failedGetMyFriend dismisses it.
        showSpinner();
        return inflater.inflate(R.layout.activity_list_users, container, false);
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    public void startActionRefresh() {
        if(this.refreshMenuItem != null) {
            // Replaces the item's icon with a progress-bar layout while a load runs;
            // finishActionRefresh undoes both steps in reverse order.
            this.refreshMenuItem.setActionView(R.layout.action_progressbar);
            this.refreshMenuItem.expandActionView();
        }
    }

    public void finishActionRefresh() {
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.collapseActionView();
            this.refreshMenuItem.setActionView(null);
        }
    }

    public void setMenu(Menu menu) {
        this.myMenu = menu;
    }

    @Override
    public void onResume() {
        super.onResume();
        setConversationsList();
    }

    private void setConversationsList() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        currentUserId = currentUser.getObjectId();
        // A new names list for each load; getMyFriends appends to it, so it holds only the latest
        // load's names.
        names = new ArrayList<String>();

        // Only the id and this fragment are passed and nothing is kept from the call; the list
        // itself is built in getMyFriends, which receives a MyFriends as its argument.
        new MyFriends(currentUserId, this);
    }

    /**
     * State 1 shows the no-friends prompt and selects MainActivity's section 1, state 2 reports a
     * server failure, and any other value shows an empty toast. The dialog is dismissed first,
     * even when the activity is already gone.
     */
    public void failedGetMyFriend(int state) {
        progressDialog.dismiss();
        // Nothing is shown once the user has left this screen.
        if(getActivity() == null) {
            return;
        }
        String message = "";

        if(state == 1) {
            message = "No friends, Please add your friend.";
            ((MainActivity) getActivity()).onSectionAttached(1);
        } else if(state == 2) {
            message = "Server request is failed.";
        }

        Toast.makeText(getActivity().getApplicationContext(),
                message,
                Toast.LENGTH_LONG).show();
    }

    /**
     * The refresh spinner and the dialog both end in the callback, whichever branch runs.
     */
    public void getMyFriends(final MyFriends myFriend) {
        startActionRefresh();
        final String friends = myFriend.getFriendsId();
        final String blockStatus = myFriend.getBlockedStatus();
        // Unlike the helper in AddFriendFragment, null stays null here, so the callback checks for
        // null before calling get(0).
        final List<String> friendsId = getStringArrayFromString(friends);

        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereNotEqualTo("objectId", currentUserId);
        // The hosted service's largest page; its default of 100 would leave friends out.
        userQuery.setLimit(1000);

        userQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> userList, ParseException e) {
                // The user may have left this screen while the query ran.
                if(getActivity() == null) {
                    progressDialog.dismiss();
                    return;
                }
                if (e == null) {
                    // Pins every fetched user, friend or not, into the local datastore that
                    // AddFriendFragment queries for its suggestions.
                    ParseObject.pinAllInBackground(userList);
                    users.clear();
                    if(friendsId == null) {
                        Toast.makeText(getActivity().getApplicationContext(),
                                "No friends, Please add your friend.", Toast.LENGTH_SHORT).show();
                        finishActionRefresh();
                    } else if(friendsId.get(0).equals("failed") ) {
                        Toast.makeText(getActivity().getApplicationContext(),
                                "No friends, Please add your friend.", Toast.LENGTH_SHORT).show();
                        finishActionRefresh();
                    } else {
                        // Stored only when the list is usable, so a failed or missing result
                        // leaves the previous preferences in place.
                        saveFriendsId(friends);
                        if(blockStatus != null) {
                            saveBlockStatus(blockStatus);
                        }
                        // The outer loop over friend ids keeps their stored order: ids "c3,a1"
                        // list c3's user before a1's. An id with no matching user is skipped, and
                        // a repeated id adds that user twice.
                        for (int j=0; j<friendsId.size(); j++) {
                            for(int i=0; i<userList.size(); i++) {
                                if(friendsId.get(j).equals(userList.get(i).getObjectId())){
                                    users.add(userList.get(i));
                                    names.add(userList.get(i).getUsername());
                                }
                            }
                        }

                        // Looked up through the activity, so the layout inflated in onCreateView
                        // must be attached by now.
                        usersListView = (ListView) getActivity().findViewById(R.id.usersListView);
                        listUserAdapter = new UserAdapter(getActivity(), myFriend, R.layout.item_list, users);
                        usersListView.setAdapter(listUserAdapter);
                        usersListView.setTextFilterEnabled(true);

                        // Must follow the adapter assignment, because the search listeners call
                        // listUserAdapter.filter.
                        searchFilter();

                        usersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> a, View v, int i, long l) {
                                // The tapped position is used as an index into users.
                                openConversation(users, i);
                            }
                        });

                        finishActionRefresh();
                    }
                } else {
                    Toast.makeText(getActivity().getApplicationContext(),
                            "Error loading user list",
                            Toast.LENGTH_LONG).show();
                    finishActionRefresh();
                }

                if(progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    public void getDrawerLayoutElement() {
        this.mDrawerLayout = ((MainActivity)getActivity()).mDrawerLayout;
        this.mNavigationDrawerFragment = ((MainActivity)getActivity()).mNavigationDrawerFragment;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // myMenu is set only when the drawer is closed, and searchFilter does nothing while it is
        // null.
        if (!this.mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            inflater.inflate(R.menu.main, menu);
            showGlobalContextActionBar();
            this.myMenu = menu;
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }

    private ActionBar getActionBar() {
        return ((ActionBarActivity)getActivity()).getSupportActionBar();
    }

    // onOptionsItemSelected method of fragment.
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnFlag = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // drawerFlag starts true, so home opens the drawer; the close branch applies only
                // when the flag is false.
                if(drawerFlag){
                    this.mDrawerLayout.openDrawer(Gravity.START);
                } else{
                    this.mDrawerLayout.closeDrawer(Gravity.START);
                }
                break;
            case R.id.action_search:
                break;
            case R.id.action_refresh:
                // Saved before reloading, so startActionRefresh in getMyFriends can put the
                // spinner into this item.
                this.refreshMenuItem = item;
                setConversationsList();
                break;
            case R.id.action_profile:
                ((MainActivity)getActivity()).startActivityForRes();
                break;
            case R.id.action_about:
                Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
                startActivity(aboutIntent);
                break;
            default:
                // Items not handled above go to the default handling, and its result is returned
                // instead of true.
                returnFlag = super.onOptionsItemSelected(item);
                break;
        }
        return returnFlag;
    }

    /**
     * Wires the search item's SearchView to the activity's searchable configuration; both typing
     * and submitting filter the adapter, and returning true marks the event handled.
     */
    public void searchFilter() {
        if(this.myMenu != null) {
            MenuItem searchItem = this.myMenu.findItem(R.id.action_search);
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            // Keeps the search field expanded instead of collapsing it to an icon.
            searchView.setIconifiedByDefault(false);
            SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextChange(String newText)
                {
                    // this is your adapter that will be filtered
                    listUserAdapter.filter(newText);
                    System.out.println("on text chnge text: " + newText);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    // this is your adapter that will be filtered
                    listUserAdapter.filter(query);
                    System.out.println("on query submit: " + query);
                    return true;
                }
            };
            searchView.setOnQueryTextListener(textChangeListener);
        }
    }

    /**
     * Looks the tapped user up again by username on the server, then opens MessagingActivity with
     * the first match's objectId as recipient and "main" as the origin.
     */
    public void openConversation(final ArrayList<ParseUser> users, final int pos) {
        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereEqualTo("username", users.get(pos).getUsername());
        userQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> user, ParseException e) {
                if(getActivity() == null) {
                    return;
                }
                if (e == null) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), MessagingActivity.class);
                    intent.putExtra("RECIPIENT_ID", user.get(0).getObjectId());
                    intent.putExtra("wherefrom", "main");
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(),
                            "Error finding that user", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Unlike the version in AddFriendFragment, a failure broadcast here only shows a toast and
     * leaves the dialog open.
     */
    public void showSpinner() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Please wait...");
        progressDialog.show();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Boolean success = intent.getBooleanExtra("success", false);
                if (!success) {
                    Toast.makeText(getActivity().getApplicationContext(), "Messaging service failed to start", Toast.LENGTH_LONG).show();
                }
            }
        };
        // Receives only in-app broadcasts with this action; onDestroyView unregisters it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("com.dalnera.MainActivity"));
    }

    /**
     * "a1,b2" gives [a1, b2], "" gives [""], and null gives null; the list is fixed-size.
     */
    List<String> getStringArrayFromString(String value)
    {
        List<String> wordList;

        if(value == null) wordList = null;
        else {
            String[] words = value.split(",");
            wordList = Arrays.asList(words);
        }

        return wordList;
    }

    /**
     * Uses the same "pref" file and keys as AddFriendFragment; an absent key returns "".
     */
    private String getFriendsId() {
        SharedPreferences pref = getActivity().getSharedPreferences("pref", getActivity().MODE_PRIVATE);
        return pref.getString("friends_id", "");
    }

    private void saveFriendsId(String friendsId) {
        SharedPreferences pref = getActivity().getSharedPreferences("pref", getActivity().MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("friends_id", friendsId);
        // Synchronous write, so an AddFriendFragment opened next reads the new ids.
        editor.commit();
    }

    private String getBlockStatus() {
        SharedPreferences pref = getActivity().getSharedPreferences("pref", getActivity().MODE_PRIVATE);
        return pref.getString("block_status", "");
    }

    private void saveBlockStatus(String value) {
        SharedPreferences pref = getActivity().getSharedPreferences("pref", getActivity().MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("block_status", value);
        editor.commit();
    }
}
