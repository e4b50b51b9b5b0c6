/*
 * Lets the signed-in user find another registered user by name, email or phone number and add them
 * as a friend. Each resume queries Parse's local datastore for every user except the current one.
 * The results fill parallel lists whose index i describes the same user, and the three dropdown
 * fields and the invite button are then wired to those lists. Action-bar search builds a
 * suggestion cursor of name matches and maps a tapped row back through idList to fill the fields.
 * An invite appends the chosen id to comma-separated strings kept in SharedPreferences, calls
 * MyFriends.addFriendId, pushes a notification to that user and restarts MainActivity, which must
 * be the host activity because it is cast to directly.
 */
package com.dalnera.fragment;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnera.AboutActivity;
import com.dalnera.MainActivity;
import com.dalnera.R;
import com.dalnera.adapter.UserAdapter;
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
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TextWatcher callbacks at the end of the class are empty, so registering this fragment on the
 * three fields has no effect while the user types.
 */
public class AddFriendFrag extends Fragment implements TextWatcher {
	
	private UserAdapter listUserAdapter;
	private Intent intent;
	private String currentUserId;
	
	/**
	 * objectIds, names, userEmails and userPhoneNumbers are parallel, so index i of each belongs
	 * to the same ParseUser from the last successful load; items becomes the very same list object
	 * as names and stays null until a load finishes, which keeps loadData inactive before then.
	 */
	private ArrayList<String> items,userEmails,names,objectIds,userPhoneNumbers;
	/**
	 * For each row of the current suggestion cursor, idList holds the index into names and
	 * tempList the shown text, so a row position can be turned back into a user index by the
	 * listeners.
	 */
	private ArrayList<Integer> idList = new ArrayList<Integer>();
	private ArrayList<String> tempList = new ArrayList<String>();
	/**
	 * Created and registered in showSpinner and unregistered in onDestroyView, so both calls come
	 * from the same view lifecycle.
	 */
	private BroadcastReceiver receiver = null;
	
	AutoCompleteTextView  userName, userEmail, userNumber;
	private Button inviteButton;
	
	private Menu myMenu = null;
    private ArrayList<ParseUser> users = new ArrayList<ParseUser>();
    private MenuItem refreshMenuItem = null;

    private NavigationDrawerFragment mNavigationDrawerFragment = null;
    /**
     * Never reassigned in this class, so the home button always takes the openDrawer branch.
     */
    private boolean drawerFlag = true;
    DrawerLayout mDrawerLayout = null;
    
    /**
     * Shown from onCreateView; dismissed either in onResume or by the receiver when a failure
     * broadcast arrives.
     */
    private ProgressDialog progressDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Must run before onCreateOptionsMenu, which reads mNavigationDrawerFragment without a
		// null check.
		getDrawerLayoutElement();
		// Built once and reused to send the user back to MainActivity after a failed friends fetch
		// or after an invite.
		intent = new Intent(getActivity().getApplicationContext(), MainActivity.class);
		showSpinner();
		
		return inflater.inflate(R.layout.fragment_add_friend,
				container, false);
	}
	
	@Override
	public void onDestroyView() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		super.onDestroyView();
	}
	
	/**
	 * Does nothing until refreshMenuItem has been set, which only happens when the refresh item is
	 * tapped, so the automatic load from onResume shows no progress bar in the action bar.
	 */
	public void startActionRefresh() {
	    if (refreshMenuItem != null) {
	      refreshMenuItem.setActionView(R.layout.action_progressbar);
	      refreshMenuItem.expandActionView();
	    }
	}

	/**
	 * Undoes startActionRefresh by collapsing the item and removing the progress layout, so the
	 * normal refresh icon comes back.
	 */
	public void finishActionRefresh() {
	    if (refreshMenuItem != null) {
	      refreshMenuItem.collapseActionView();
	      refreshMenuItem.setActionView(null);
	    }
	}
	
	public void getDrawerLayoutElement(){
		
		mDrawerLayout = ((MainActivity) getActivity()).mDrawerLayout;
        mNavigationDrawerFragment = ((MainActivity) getActivity()).mNavigationDrawerFragment;
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the drawer is open the menu is not inflated and myMenu keeps whatever value it
        // held before.
        boolean drawerOpen = mNavigationDrawerFragment.isDrawerOpen();
        
        if (!drawerOpen) {
          inflater.inflate(R.menu.main, menu);
          showGlobalContextActionBar();
          myMenu = menu;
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
	    return ((ActionBarActivity) getActivity()).getSupportActionBar();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
      boolean result = false;
      switch (item.getItemId()) {
        case android.R.id.home: {
            if (drawerFlag) {
              mDrawerLayout.openDrawer(Gravity.START);
            } else {
              mDrawerLayout.closeDrawer(Gravity.START);
            }
            result = true;
            break;
        }
        case R.id.action_search: {
            searchAction();
            result = true;
            break;
        }
        case R.id.action_refresh: {
			// Remembered so that start/finishActionRefresh can animate this item during the reload
			// it triggers.
			refreshMenuItem = item;
			setConversationsList();
			result = true;
			break;
        }
        case R.id.action_profile: {
	          ((MainActivity) getActivity()).startActivityForRes();
	          result = true;
	          break;
        }
        case R.id.action_about: {
            startActivity(new Intent(getActivity(), AboutActivity.class));
            result = true;
            break;
        }
        default:
        result = super.onOptionsItemSelected(item);
      }
      return result;
    }
	
	/**
	 * Attaches a query listener that rebuilds suggestions on every keystroke, only on Honeycomb
	 * and later and only once myMenu is known. A SearchView holds a single query listener, so a
	 * later searchFilter call replaces this one.
	 */
	public void searchAction(){
        if (myMenu != null) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(
                Context.SEARCH_SERVICE);
            final SearchView searchView = (SearchView) myMenu.findItem(R.id.action_search)
                .getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity()
                .getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
              @Override
              public boolean onQueryTextChange(String query) {
            	  loadData(query);
                return true;
              }

              @Override
              public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit to the SearchView's default handling.
                return false;
              }
            });
          }
        }
	}
	
	@SuppressWarnings("deprecation")
	private void loadData(String query) 
    {	
		// Example: items ["Anna","Hannah","Bob"] and query "ann" are compared in lower case,
		// giving rows (0,"Anna") and (1,"Hannah"), idList [0,1] and tempList ["Anna","Hannah"]; an
		// empty query leaves the cursor and both lists empty, which clears the suggestions.
		if(items!=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	        String[] columns = new String[] { "_id", "text" };
	   
	        // One row array is reused for each addRow; the "default" text never reaches the cursor
	        // because both slots are overwritten before each add.
	        Object[] row = new Object[] { 0, "default" };
	        MatrixCursor cursor = new MatrixCursor(columns);
	        tempList.clear();
	        idList.clear();
	        	if(query.length()>0 ){
	        		for (int i = 0; i < items.size(); i++) {
	        			if(items.get(i).toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()))){
		                		idList.add(i);
			                    row[0] = i;
			                    row[1] = items.get(i);
			                    cursor.addRow(row);
			                    tempList.add(items.get(i));
		                }
		            }
	        	}
	        SearchManager searchManager = (SearchManager) getActivity().getSystemService(
	                Context.SEARCH_SERVICE);
	        // The SearchView is looked up again and given a fresh adapter on every query change,
	        // so suggestions always reflect the latest idList and tempList.
	        final SearchView searchView = (SearchView) myMenu.findItem(R.id.action_search)
	                .getActionView();
	            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity()
	                .getComponentName()));
	            
	        // The adapter receives tempList so its own item list lines up row for row with the
	        // cursor.
	        final SuggestionAdapter suggestionAdapter = new SuggestionAdapter(getActivity(), cursor, tempList);
	        searchView.setSuggestionsAdapter(suggestionAdapter);
		
	        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
	                 // Returning true marks the selection as handled, so the SearchView does not
	                 // rewrite the query text when a row is highlighted.
	                 public boolean onSuggestionSelect(int position) {
	                    return true;
	                }
	  
	                public boolean onSuggestionClick(int position) {                
	                    // The clicked position is a cursor row; idList converts it into the index
	                    // used by the parallel user lists.
	                    onSelectedItem(idList.get(position));
	                    return true;
	                }
	            });
		}
        
    }
	
	/**
	 * Replaces the search listener so that typed or submitted text filters listUserAdapter instead
	 * of building suggestions, and expands the SearchView by turning off iconified mode.
	 */
	public void searchFilter() {
	    if (myMenu != null) {
	      MenuItem item = myMenu.findItem(R.id.action_search);
	      SearchManager searchManager = (SearchManager) getActivity().getSystemService(
	          Context.SEARCH_SERVICE);

	      SearchView searchView = (SearchView) item.getActionView();

	      searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity()
	          .getComponentName()));

	      searchView.setIconifiedByDefault(false);
	      SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {
	        @Override
	        public boolean onQueryTextChange(String newText) {
	          // this is your adapter that will be filtered
	          listUserAdapter.filter(newText);
	          System.out.println("on text chnge text: " + newText);
	          return true;
	        }

	        @Override
	        public boolean onQueryTextSubmit(String query) {
	          listUserAdapter.filter(query);
	          System.out.println("on query submit: " + query);
	          return true;
	        }

	      };
	      searchView.setOnQueryTextListener(textChangeListener);
	    }
	}


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	
    	// Each field gets the empty TextWatcher here; its dropdown adapter is attached only after
    	// the user query succeeds.
    	userName = (AutoCompleteTextView) view.findViewById(R.id.findfriendname);
    	userName.addTextChangedListener(this);
    	userEmail = (AutoCompleteTextView)  view.findViewById(R.id.findfriendemail);
    	userEmail.addTextChangedListener(this);
    	userNumber = (AutoCompleteTextView)  view.findViewById(R.id.findfriendnumber);
    	userNumber.addTextChangedListener(this);
    	inviteButton = (Button) view.findViewById(R.id.inviteButton);
    	
        super.onViewCreated(view, savedInstanceState);
    }
    
  	/**
  	 * The size check keeps an index from an older suggestion list from reading past the end of
  	 * lists that a later load rebuilt shorter.
  	 */
  	public void onSelectedItem(int position){
  		
		if (names.size() > position && userEmails.size()>position && userPhoneNumbers.size()>position ) {
			// Set the name, email address and number to corresponding fields
			userName.setText(names.get(position));
			userEmail.setText(userEmails.get(position));
			userNumber.setText(userPhoneNumbers.get(position));
		}
  		
  	}
  	
  	@Override
  	public void onResume() {
  		super.onResume();
  		// The load runs in the background, so the dismiss below happens right away rather than
  		// when results arrive.
  		setConversationsList();
  		progressDialog.dismiss();
  	}
	
  	// Load the user list from the local datastore and wire up the invite button
  	private void setConversationsList() {
  	    startActionRefresh();
  	    // Until the new lists are built, a tap on the invite button does nothing.
  	    inviteButton.setOnClickListener(null);
  	    // Requires a signed-in user, since getObjectId is called on the result directly.
  	    final ParseUser currentUser = ParseUser.getCurrentUser();
  	    currentUserId = currentUser.getObjectId();
  	    // Reads the menu from MainActivity so search can work even when this fragment skipped
  	    // inflating its own menu.
  	    myMenu = ((MainActivity) getActivity()).getMenu();
  		// Fresh list objects each load; adapters made from an earlier load keep pointing at the
  		// old lists.
  		objectIds = new ArrayList<String>();
		names = new ArrayList<String>();
  	    userEmails = new ArrayList<String>();
  	    userPhoneNumbers = new ArrayList<String>();

		final MyFriends myfriends=new MyFriends(currentUserId);
		// Example: "a1,b2" becomes ["a1","b2"], and a null string becomes [""], so the list always
		// has an element 0 for the check below.
		final List<String> friendsId = getStringArrayFromString(myfriends.getFriendsId());
		ParseQuery<ParseUser> query = ParseUser.getQuery();
		// Only users already stored locally are searched, and the current user is left out.
		query.fromLocalDatastore();
		query.whereNotEqualTo("objectId", currentUserId);
		query.findInBackground(new FindCallback<ParseUser>() {
			public void done(List<ParseUser> userList, ParseException e) {
				// The user may have left this screen while the query ran.
				if (getActivity() == null) {
					return;
				}
				if (e == null) {
					users.clear();
					names.clear();
					userEmails.clear();
					userPhoneNumbers.clear();
					final int length = userList.size();
					final int flength = friendsId.size();
					// A first entry of "failed" means the friend ids could not be fetched; the
					// user is told, sent back to MainActivity, and no invite handler is attached.
					if(friendsId.get(0).equals("failed")) {
						Toast.makeText(getActivity().getApplicationContext(), "Server request is failed! You can not add friend at the moment, Please retry after", Toast.LENGTH_SHORT).show();
						getActivity().startActivity(intent);
					}
					else {
						for (int i = 0; i < length; i++) {
							users.add(userList.get(i));
							objectIds.add(userList.get(i).getObjectId());
							names.add(userList.get(i).getUsername());
							userEmails.add(userList.get(i).getEmail());
							userPhoneNumbers.add(userList.get(i).getString("phone_number"));
						}
						// Shares the object, so search suggestions read exactly this load's names.
						items = names;
						searchAction();
						// Created here so the listener set by searchFilter has an adapter to
						// filter.
						listUserAdapter = new UserAdapter(getActivity(), myfriends, R.layout.item_list, users);
						searchFilter();
						userName.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, names));
						userEmail.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, userEmails));
						userNumber.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, userPhoneNumbers));
					
						inviteButton.setOnClickListener(new View.OnClickListener(){
							public void onClick(View v){
								
								// Field values are read at click time, so text chosen from a
								// dropdown or suggestion is used as it stands.
								String username = userName.getText().toString();
								String useremail = userEmail.getText().toString();
								String usernumber = userNumber.getText().toString();
								boolean found = false;
								int index = 0;
								boolean isAleadyExist = false;
								
								if(names!= null && userEmails !=null && userPhoneNumbers!=null){
									// For each user in order, name is tried, then email, then
									// number, and the first user matching any of them wins.
									// Example: email matching user 0 and name matching user 2
									// selects user 0. A null email or number in the lists never
									// matches, because equals(null) is false.
									for (int i = 0; i < length; i++) {
										if (username.equals(names.get(i))){
											found=true;
											index = i;
											break;			
										}
										else if(useremail.equals(userEmails.get(i))){
											found=true;
											index = i;
											break;		
										}
										else if(usernumber.equals(userPhoneNumbers.get(i))) {
											found=true;
											index = i;
											break;	
										}
									}
									// first search this user on friends part
									for (int i = 0; found && i < flength; i++) {
										// Compares against the friend ids fetched when the list
										// loaded, not against anything added since.
										if(friendsId.get(i).equals(objectIds.get(index))) {
											isAleadyExist=true;
											break;			
										}
									}
									
									if(found) {
										if(isAleadyExist) {
											Toast.makeText(getActivity().getApplicationContext(), "Sorry, This user is already exist on your friends part", Toast.LENGTH_LONG).show();
										}
										else {
						  					// The chosen id is appended to the stored list without
						  					// a leading comma: "" becomes "x9" and "a1" becomes
						  					// "a1,x9".
						  					String friendId = getFriendsId();						
						  					if(friendId.equals("")) {
						  						friendId = friendId + objectIds.get(index);
						  					}
						  					else {
						  						friendId = friendId + ","+objectIds.get(index);
						  					}
								
						  					// Block status is kept parallel to the friend list,
						  					// one "1" entry added at the same position as the new
						  					// friend id.
						  					String blockStatus = getBlockStatus();						
						  					if(blockStatus.equals("")) {
						  						blockStatus = blockStatus + "1";
						  					}
						  					else {
						  						blockStatus = blockStatus + ","+"1";
						  					}
								
						  					// Preferences are written only when addFriendId
						  					// returns true; the push and the restart below happen
						  					// either way.
						  					if(myfriends.addFriendId(friendId, blockStatus)) {
						  						saveFriendsId(friendId);
						  						saveBlockStatus(blockStatus);
						  						Toast.makeText(getActivity().getApplicationContext(), "Successfully added!!!", Toast.LENGTH_LONG).show();
						  					}

											try {
												// The push reaches Android installations whose
												// username field equals the chosen user's name, and
												// carries the sender's name and object id.
												JSONObject obj = new JSONObject();
												
												String message="Request of "+ currentUser.getUsername()+" : I'd like to add you as a contact";
										
												obj.put("alert", message);
												obj.put("action", "com.dalnera.UPDATE_STATUS");
												obj.put("type", "invite");
												obj.put("sendingUser", currentUser.getUsername());
												obj.put("customdata", currentUser.getObjectId());
												ParsePush push = new ParsePush();
												ParseQuery<ParseInstallation> query = ParseInstallation
														.getQuery();
					
												query.whereEqualTo("deviceType", "android");
												query.whereEqualTo("username", names.get(index));
												push.setQuery(query);
												push.setData(obj);
												push.sendInBackground();
										
											}
											catch (JSONException e) {
												Toast.makeText(getActivity().getApplicationContext(), "Sorry, can not notice", Toast.LENGTH_LONG).show();
												e.printStackTrace();
											}
											// Leaves this screen after every invite attempt,
											// whether or not the push could be built.
											getActivity().startActivity(intent);
										}	
									}
									else {
										Toast.makeText(getActivity().getApplicationContext(), "Sorry, This user is not registered", Toast.LENGTH_LONG).show();
									}
								}
							}
						});
					}
				} else {
					Toast.makeText(getActivity().getApplicationContext(), "Error loading user list", Toast.LENGTH_LONG).show();
				}
				finishActionRefresh();
			}
		});
  	}
  	
  	/**
  	 * The success extra defaults to false, so a broadcast without it is treated as a failure and
  	 * dismisses the dialog.
  	 */
  	public void showSpinner() {

  	    progressDialog = new ProgressDialog(getActivity());
  	    progressDialog.setTitle("Loading");
  	    progressDialog.setMessage("Please wait...");
  	    progressDialog.show();

  	    // Dismiss the spinner if the messaging service reports a failed start
  	    receiver = new BroadcastReceiver() {
  	      @Override
  	      public void onReceive(Context context, Intent intent) {
  	        Boolean success = intent.getBooleanExtra("success", false);
  	        if (!success) {
  	          progressDialog.dismiss();
  	          Toast.makeText(getActivity().getApplicationContext(), "Messaging service failed to start", Toast.LENGTH_LONG)
  	              .show();
  	        }
  	      }
  	    };
  	    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
  	        new IntentFilter("com.sinch.messagingtutorial.app.ListUsersActivity"));
  	  }
  	
  	/**
  	 * Arrays.asList gives a fixed-size list backed by the array, so adding to or removing from the
  	 * result throws UnsupportedOperationException.
  	 */
  	List<String> getStringArrayFromString(String str){
  		
  		List<String> wordList = null;
  		
  		String[] parts;
  		if(str != null ) {
  			parts = str.split(",");
  			wordList = Arrays.asList(parts);
  		}
  		
  		else {
  			parts = "".split(",");
  			wordList = Arrays.asList(parts);
  		}
  		
  		return wordList;
  	}
  	
	/**
	 * Rows are drawn by cursor position, reading the text from m_items at that same position.
	 */
	public class SuggestionAdapter extends CursorAdapter {
        private TextView text;
        private ArrayList<String> m_items = new ArrayList<String>();
       
        public SuggestionAdapter(Context context, Cursor cursor, ArrayList<String> items) {
            super(context, cursor,false);
            m_items.addAll(items);
        }
 
       
        // Filters the suggestion items by the given text
       public void filter(String charText) {
            if(m_items != null){
    	       String s = charText.toLowerCase(Locale.getDefault());
    	       m_items.clear();
    		
    	       
 	           if (s.length() == 0) {
 	        	   m_items.clear();
               } 
 	           else {
 		            for (int i = 0; i < items.size(); i++) {
 		    	        if (items.get(i).toLowerCase(Locale.getDefault()).contains(s)) {
 		                    m_items.add(items.get(i));
 		                    
 		                }
 		            }
 	           }
 	          notifyDataSetChanged();
	       }
        }
 
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        	// When m_items has no entry for this row, the view keeps whatever text and listener it
        	// already had.
        	if(m_items != null && m_items.size() > cursor.getPosition() ) {
        	text = (TextView) view.findViewById(R.id.text);
        	text.setText(m_items.get(cursor.getPosition()));
        	// Captured for each bind so a click on a recycled view uses the row it now shows.
        	final int position = cursor.getPosition();
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	onSelectedItem(idList.get(position));
                }
            });
        }
        }
 
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
           LayoutInflater inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.item_search, parent, false);
            text = (TextView) view.findViewById(R.id.text);
            // CursorAdapter calls bindView right after newView, so this listener is replaced
            // whenever bindView's size check passes.
            final int position = cursor.getPosition();
            text.setTag(position);
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelectedItem(idList.get(position));
                }
            });
            
            return view;
        }
    }

  	@Override
  	public void beforeTextChanged(CharSequence s, int start, int count,
  			int after) {
  	}
  	
  	public void onTextChanged(CharSequence s, int start, int before, int count) {
  	}
  	
  	public void afterTextChanged(Editable s) {
  	}
  	
	private String getFriendsId() {
		
		// Reads from the private "pref" file; the "" default sends the first friend through the
		// no-comma branch.
		SharedPreferences pref = getActivity().getSharedPreferences("pref", getActivity().MODE_PRIVATE);
		
  		return pref.getString("friends_id", "");
	}
  		
  	private void saveFriendsId(String value) {
  		
  		SharedPreferences pref = getActivity().getSharedPreferences("pref", getActivity().MODE_PRIVATE);
  		SharedPreferences.Editor editor = pref.edit();
		
  		editor.putString("friends_id",value);
  		// commit writes synchronously, so the new value is stored before the success message is
  		// shown.
  		editor.commit();
	}
	
	private String getBlockStatus() {
		
		SharedPreferences pref = getActivity().getSharedPreferences("pref", getActivity().MODE_PRIVATE);
		
  		return pref.getString("block_status", "");
	}
  		
  	private void saveBlockStatus(String value) {
  		
  		// Uses the same file as the other preference helpers, keeping friends_id and block_status
  		// side by side.
  		SharedPreferences pref = getActivity().getSharedPreferences("pref", getActivity().MODE_PRIVATE);
  		SharedPreferences.Editor editor = pref.edit();
		
  		editor.putString("block_status",value);
  		editor.commit();
	}
  	
}
