/*
 * Lets the signed-in user add another registered user as a friend by typing a username, email or
 * phone number. onCreateView shows a loading dialog and registers a local broadcast receiver.
 * onViewCreated then finds the three auto-complete fields and the invite button, and onResume
 * reads users from the Parse local datastore, fills the suggestion lists and arms the invite
 * button. Friend ids come from MyFriends as a comma-separated string. A match that is not already
 * a friend is appended to the comma-separated friends_id and block_status strings in the shared
 * "pref" preferences, a push is sent to the target's Android installations, and MainActivity is
 * started.
 */
package com.dalnera.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import com.dalnera.MainActivity;
import com.dalnera.R;
import com.dalnera.friends.MyFriends;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the TextWatcher on all three fields, but each callback is empty, so typing only
 * drives the auto-complete dropdowns.
 */
public class AddFriendFragment extends Fragment implements TextWatcher {
    private ProgressDialog progressDialog;
    /**
     * Intent for MainActivity, built in onCreateView; it is started after an invite attempt, or
     * when the friend list came back as "failed".
     */
    private Intent intent;
    private Button inviteButton;
    AutoCompleteTextView userName;
    AutoCompleteTextView userEmail;
    AutoCompleteTextView userNumber;

    /**
     * Four parallel lists filled in the same loop, so index i in each refers to the same user; the
     * invite handler relies on that to map a match to its objectId.
     */
    private ArrayList<String> objectIds ;
    private ArrayList<String> names ;
    private ArrayList<String> userEmails;
    private ArrayList<String> userPhoneNumbers;

    private String currentUserId;
    /**
     * Created by showSpinner and unregistered in onDestroyView.
     */
    private BroadcastReceiver receiver = null;

    private Menu myMenu = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        intent = new Intent(getActivity().getApplicationContext(), MainActivity.class);
        // Must run before onResume, which dismisses the dialog created here.
        showSpinner();
        return inflater.inflate(R.layout.fragment_add_friend, container, false);
    }

    @Override
    public void onDestroyView() {
        // Unregisters the receiver that showSpinner registered when this view was created, so it
        // does not outlive the view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    public void setMenu(Menu menu) {
        this.myMenu = menu;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        userName = (AutoCompleteTextView)view.findViewById(R.id.findfriendname);
        userName.addTextChangedListener(this);
        userEmail = (AutoCompleteTextView)view.findViewById(R.id.findfriendemail);
        userEmail.addTextChangedListener(this);
        userNumber = (AutoCompleteTextView)view.findViewById(R.id.findfriendnumber);
        userNumber.addTextChangedListener(this);
        inviteButton = (Button)view.findViewById(R.id.inviteButton);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Needs inviteButton and the three fields found in onViewCreated, so it cannot run earlier
        // in the lifecycle.
        setConversationsList();
        // Runs right after the background query is started, so the dialog covers only the time up
        // to this point.
        progressDialog.dismiss();
    }

    private void setConversationsList() {
        // Assumes a signed-in user, since getObjectId is called on the result directly.
        ParseUser currentUser = ParseUser.getCurrentUser();
        currentUserId = currentUser.getObjectId();
        // Until the new lists are built, a tap on the invite button does nothing.
        inviteButton.setOnClickListener(null);
        // New lists on each resume, so a later run never appends to the previous run's data; the
        // click listener below reads these fields directly.
        objectIds = new ArrayList<String>();
        names = new ArrayList<String>();
        userEmails = new ArrayList<String>();
        userPhoneNumbers = new ArrayList<String>();

        // Kept as a local so the click handler can call addFriendId on the same instance.
        MyFriends myfriends = new MyFriends(currentUserId);
        // The helper below turns a null id string into [""], so friendsId has at least one element
        // and get(0) in the callback stays in range.
        final List<String> friendsId = getStringArrayFromString(myfriends.getFriendsId());

        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        // Reads only locally pinned users; FriendsFragment pins every user it fetches, so these
        // suggestions come from users fetched there.
        userQuery.fromLocalDatastore();
        userQuery.whereNotEqualTo("objectId", currentUserId);

        userQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> userList, ParseException e) {
                // The user may have left this screen while the query ran.
                if(getActivity() == null) {
                    return;
                }
                if (e == null) {
                    names.clear();
                    userEmails.clear();
                    userPhoneNumbers.clear();

                    // Both sizes are fixed here, and the click handler loops over these captured
                    // values rather than the live list sizes.
                    final int length = userList.size();
                    final int flength = friendsId.size();

                    // "failed" as the first id is the failure marker checked here; the user is
                    // told and sent back to MainActivity, and the invite button is never armed.
                    if(friendsId.get(0).equals("failed")) {
                        Toast.makeText(getActivity().getApplicationContext(),
                                "Server request is failed! You can not add friend at the moment, Please retry after", Toast.LENGTH_SHORT).show();
                        getActivity().startActivity(intent);
                    } else {
                        for (int i = 0; i < length; i++) {
                            objectIds.add(userList.get(i).getObjectId());
                            names.add(userList.get(i).getUsername());
                            userEmails.add(userList.get(i).getEmail());
                            // Can add null for users without a phone_number; equals on the typed
                            // string returns false for those entries.
                            userPhoneNumbers.add(userList.get(i).getString("phone_number"));
                        }

                        // Each field suggests only from its own list, so picking a name does not
                        // fill the email or number field.
                        userName.setAdapter(new ArrayAdapter<String>(getActivity(),android.R.layout.simple_dropdown_item_1line,names));
                        userEmail.setAdapter(new ArrayAdapter<String>(getActivity(),android.R.layout.simple_dropdown_item_1line,userEmails));
                        userNumber.setAdapter(new ArrayAdapter<String>(getActivity(),android.R.layout.simple_dropdown_item_1line,userPhoneNumbers));

                        inviteButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                String username = userName.getText().toString();
                                String useremail = userEmail.getText().toString();
                                String usernumber = userNumber.getText().toString();

                                int index = 0;
                                boolean found = false;
                                boolean isAleadyExist = false;

                                if( null != names && null != userEmails && null != userPhoneNumbers) {
                                    // For each user in list order it checks username, then email,
                                    // then phone, so the earliest user matching any of the three
                                    // wins; a typed email owned by user 0 beats a typed name owned
                                    // by user 3.
                                    for(int i=0; i<length; i++) {
                                        if(username.equals(names.get(i))) {
                                            index = i;
                                            found = true;
                                            break;
                                        }
                                        if(useremail.equals(userEmails.get(i))) {
                                            index = i;
                                            found = true;
                                            break;
                                        }
                                        if(usernumber.equals(userPhoneNumbers.get(i))) {
                                            index = i;
                                            found = true;
                                            break;
                                        }
                                    }

                                    // Runs only when a match was found, and compares against the
                                    // friend ids captured on resume, not against the friends_id
                                    // preference updated by earlier taps.
                                    for(int i=0; found && i<flength; i++) {
                                        if(friendsId.get(i).equals(objectIds.get(index))) {
                                            isAleadyExist = true;
                                            break;
                                        }
                                    }

                                    if(found) {
                                        if(isAleadyExist) {
                                            Toast.makeText(getActivity().getApplicationContext(), "Sorry, This user is already exist on your friends part", Toast.LENGTH_LONG).show();
                                        } else {
                                            // Example: a stored "a1,b2" plus a match "c3" gives
                                            // "a1,b2,c3"; an empty preference gives just "c3" with
                                            // no leading comma.
                                            String friends = getFriendsId();
                                            if(friends.equals("")) {
                                                friends += objectIds.get(index);
                                            } else {
                                                friends += "," + objectIds.get(index);
                                            }

                                            // Adds one "1" entry in step with the id just
                                            // appended; "1" becomes "1,1", and an empty value
                                            // becomes "1".
                                            String blockStatus = getBlockStatus();
                                            if(blockStatus.equals("")) {
                                                blockStatus += "1";
                                            } else {
                                                blockStatus += ",1";
                                            }

                                            // The preferences are updated only when addFriendId
                                            // returns true; otherwise the stored strings stay as
                                            // they were.
                                            if(myfriends.addFriendId(friends, blockStatus)) {
                                                saveFriendsId(friends);
                                                saveBlockStatus(blockStatus);
                                                Toast.makeText(getActivity().getApplicationContext(), "Successfully added!!!", Toast.LENGTH_LONG).show();
                                            }

                                            // The push below is sent whatever addFriendId
                                            // returned.
                                            try {
                                                JSONObject obj = new JSONObject();
                                                String message = "Request of " + currentUser.getUsername() + " : "+ "I'd like to add you as a contact";
                                                obj.put("alert", message);
                                                obj.put("action", "com.dalnera.UPDATE_STATUS");
                                                obj.put("type", "invite");
                                                obj.put("sendingUser", currentUser.getUsername());
                                                // customdata carries the sender's objectId alongside
                                                // the readable username in sendingUser.
                                                obj.put("customdata", currentUser.getObjectId());

                                                ParsePush push = new ParsePush();
                                                ParseQuery<ParseInstallation> query = ParseInstallation.getQuery();
                                                // Targets Android installations whose username field
                                                // equals the matched user's name; sendInBackground
                                                // does not block the click handler.
                                                query.whereEqualTo("deviceType", "android");
                                                query.whereEqualTo("username", names.get(index));
                                                push.setQuery(query);
                                                push.setData(obj);
                                                push.sendInBackground();
                                            } catch (JSONException e1) {
                                                Toast.makeText(getActivity().getApplicationContext(), "Sorry, can not notice", Toast.LENGTH_LONG).show();
                                                e1.printStackTrace();
                                            }
                                            // Leaves the screen after every attempt that found a
                                            // user who was not yet a friend.
                                            getActivity().startActivity(intent);
                                        }
                                    } else {
                                        Toast.makeText(getActivity().getApplicationContext(), "Sorry, This user is not registered", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                    }
                } else {
                    Toast.makeText(getActivity().getApplicationContext(),
                            "Error loading user list",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Shows a blocking dialog and listens for a local broadcast carrying a boolean "success"
     * extra. A missing extra counts as false, so such a broadcast dismisses the dialog and shows a
     * failure toast.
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
                    progressDialog.dismiss();
                    Toast.makeText(getActivity().getApplicationContext(), "Messaging service failed to start", Toast.LENGTH_LONG).show();
                }
            }
        };
        // Registered with the local manager, so only in-app broadcasts with exactly this action
        // reach it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("com.sinch.messagingtutorial.app.ListUsersActivity"));
    }

    /**
     * Splits a comma-separated id string: "a1,b2" gives [a1, b2], while null and "" both give
     * [""]. The list from Arrays.asList is fixed-size, so callers can read it but not add to it.
     */
    List<String> getStringArrayFromString(String value)
    {
        List<String> wordList;

        if (value != null) {
            String[] words = value.split(",");
            wordList = Arrays.asList(words);
        }
        else{
            String[] words = "".split(",");
            wordList = Arrays.asList(words);
        }

        return wordList ;
    }

    /**
     * Empty TextWatcher callbacks; they exist only to satisfy the interface.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Sets the support action bar to show the app name with standard navigation.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }

    private ActionBar getActionBar() {
        // Throws ClassCastException unless the host activity is an ActionBarActivity.
        return ((ActionBarActivity)getActivity()).getSupportActionBar();
    }

    /**
     * Reads the same "pref" file and key that FriendsFragment writes, so the ids saved there are
     * what an invite appends to; an absent key returns "".
     */
    private String getFriendsId() {
        SharedPreferences pref = getActivity().getSharedPreferences("pref", getActivity().MODE_PRIVATE);
        return pref.getString("friends_id", "");
    }

    private void saveFriendsId(String friendsId) {
        SharedPreferences pref = getActivity().getSharedPreferences("pref", getActivity().MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("friends_id", friendsId);
        // commit writes synchronously, so the new list is stored before the toast and the activity
        // switch that follow.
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
        // Same synchronous write for block_status, which is extended in step with friends_id.
        editor.commit();
    }
}
