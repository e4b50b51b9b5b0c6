/*
 * Shows the user's friends as ParseUser rows, each with a block icon and a delete icon, and
 * supports filtering by name. infoList is the list passed to ArrayAdapter, so it holds the
 * displayed rows. userList keeps the full list, and blockStatus shares its indexes with it and
 * with the comma-separated "friends_id" preference. getView tags each icon with the friend's index
 * in userList. The click listeners open a confirm dialog and act on that index: they update the
 * preferences, MyFriends and the friend's remote MyFriends record, and then call
 * MainActivity.onSectionAttached(0). getArrayFromString and getStringFromList convert between
 * comma-separated strings and lists.
 */
package com.dalnera.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnera.MainActivity;
import com.dalnera.R;
import com.dalnera.friends.MyFriends;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Locale;

public class UserAdapter extends ArrayAdapter<ParseUser> {
	
	/**
	 * Caches one row's child views and is stored as the row's tag, so a reused row skips
	 * findViewById.
	 */
	class ViewHolder {
		public TextView user_name = null;
		public ParseImageView profile_image = null;
		public ImageView delete_image = null;
		public ImageView block_image = null;
	}
	
	/**
	 * Reassigned on every getView call, so it only ever holds the holder of the row being built.
	 */
	private ViewHolder viewHolder = null;
	private LayoutInflater inflater = null;
	private ArrayList<ParseUser> infoList = null;
	/**
	 * userList is a copy of the list handed in and is the source for filter(). infoList is the list
	 * handed to ArrayAdapter, so filter() changes what is displayed in place.
	 */
	private ArrayList<ParseUser> userList;
	/**
	 * Holds the same list object as myFriends.listBlockedStatus, so the removal in the delete
	 * handler changes the list inside MyFriends as well; an entry of "0" shows the red block icon.
	 */
	private ArrayList<String> blockStatus; 
	private Context mContext = null;
	private MyFriends myFriends;
	
	/**
	 * arrays is passed to super and also kept as infoList, so clearing or refilling infoList
	 * changes the rows on screen.
	 */
	public UserAdapter(Context c, MyFriends myfriends, int textViewResourceId, ArrayList<ParseUser> arrays) {
		super(c, textViewResourceId, arrays);
		
		inflater = LayoutInflater.from(c);
		infoList = arrays;
	    userList = new ArrayList<ParseUser>();
	    userList.addAll(infoList);
	    blockStatus = myfriends.listBlockedStatus;
	    mContext = c;
	    myFriends = myfriends;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}
	
	@Override
	public ParseUser getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		View v = convertview;

		if(v == null) {
			viewHolder = new ViewHolder();
			v = inflater.inflate(R.layout.item_list, null);
				
			viewHolder.user_name = (TextView) v.findViewById(R.id.user_name);
			viewHolder.profile_image = (ParseImageView) v.findViewById(R.id.profile_image);
			viewHolder.delete_image = (ImageView) v.findViewById(R.id.delete_user);
			viewHolder.block_image = (ImageView) v.findViewById(R.id.block_user);
			
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}
		// The friend's index in the full list, which the stored lists follow while a filter is on.
		int index = userList.indexOf(getItem(position));
		// Example: with blockStatus ["1","0"], the friend at index 1 gets the red icon; a null or
		// shorter list gives the normal icon.
		if(blockStatus != null && blockStatus.size() > index && blockStatus.get(index).equals("0") ) {
			viewHolder.block_image.setImageResource(R.drawable.ic_action_block_r);
		} else {
			viewHolder.block_image.setImageResource(R.drawable.ic_action_block);
		}
		
		ParseFile photoFile = getItem(position).getParseFile("profile_image");
		if (photoFile != null) {
			viewHolder.profile_image.setParseFile(photoFile);
			// The image loads in the background and the view shows it once loaded; the callback
			// does nothing with the data.
			viewHolder.profile_image.loadInBackground(new GetDataCallback() {
			    public void done(byte[] data, ParseException e) {
			        // nothing to do
			    }
			});
		}
		
		viewHolder.user_name.setText(getItem(position).getUsername());
		viewHolder.block_image.setOnClickListener(blockClickListener);
		// The friend's index is stored as the tag so the shared click listeners know which friend
		// was tapped. It is reset on every call because rows are reused.
		viewHolder.block_image.setTag(index);
		viewHolder.delete_image.setOnClickListener(deleteClickListener);
		viewHolder.delete_image.setTag(index);
		
		return v;
	}

	// Set, Get ArrayList
	public void setArrayList(ArrayList<ParseUser> arrays) {
		userList = new ArrayList<ParseUser>(arrays);
		infoList.clear();
		infoList.addAll(userList);
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the displayed list itself, which holds only the filtered rows while a filter is on.
	 */
	public ArrayList<ParseUser> getArrayList() {
		return infoList;
	}
	
	/**
	 * Matches case-insensitively on a username substring in the default locale. Example: "Al"
	 * becomes "al" and matches "sally" and "alex"; an empty string restores every user.
	 */
	public void filter(String charText) {
		charText = charText.toLowerCase(Locale.getDefault());
		infoList.clear();
		
		if (charText.length() == 0) {
			infoList.addAll(userList);
		}
		else {
			for (ParseUser pu : userList)
			{
				if (pu.getUsername().toLowerCase(Locale.getDefault()).contains(charText))
				{
					infoList.add(pu);
				}
			}
		}
		notifyDataSetChanged();
	}
	
    /**
     * The id comes from the icon's tag, which is the friend's index in userList. On confirm, the
     * handler reads "friends_id"; a first entry of "failed" or a false result from
     * updateBlockStatus shows a toast. An empty preference splits to [""], so get(0) does not
     * throw.
     */
    private View.OnClickListener blockClickListener = new View.OnClickListener() {  
        public void onClick(View v) {     	
        	final Dialog dialog = new Dialog(mContext);
        	final int id = (Integer) v.getTag();
        	dialog.setContentView(R.layout.dialog_block);
            dialog.setTitle("Confirm Dialog Box");
            Button deleteButton = (Button) dialog.findViewById(R.id.deleteButton);
	        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
	        deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String friendId = getFriendsId();
					ArrayList<String> friends = getArrayFromString(friendId);
					if(friends.get(0).equals("failed") ) {
						Toast.makeText(mContext, "Your action is failed", Toast.LENGTH_LONG).show();
					}
					else {
						if( ! myFriends.updateBlockStatus(id) ) {
							Toast.makeText(mContext, "Your action is failed", Toast.LENGTH_LONG).show();
						}
					}
					dialog.dismiss();
					((MainActivity)mContext).onSectionAttached(0);
				}
			});
	        cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
	        dialog.show();
        }  
    };
    
    /**
     * On confirm, the friend's id is looked up before it is removed, and both lists are trimmed at
     * the same index so they stay aligned. Example: friends "a,b,c" and status "1,0,1" with id 1
     * become "a,c" and "1,1". The results are saved to the preferences and passed on to MyFriends.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {  
        public void onClick(View v) {     	
        	final Dialog dialog = new Dialog(mContext);
        	final int id = (Integer) v.getTag();
        	dialog.setContentView(R.layout.delete_alertdlg);
            dialog.setTitle("Confirm Dialog Box");
            Button deleteButton = (Button) dialog.findViewById(R.id.deleteButton);
	        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
	        deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String friendId = getFriendsId();
					ArrayList<String> friends = getArrayFromString(friendId);
					if(friends.get(0).equals("failed") ) {
						Toast.makeText(mContext, "your action is failed", Toast.LENGTH_LONG).show();
					}
					else {
						removeMeFromFriendAddressRoom( friends.get(id));
						friends.remove(id);
						blockStatus.remove(id);
						String newFriendsId = getStringFromList(friends);
						String newBlockStatus = getStringFromList(blockStatus);
						saveBlockStatus(newBlockStatus);
						saveFriendsId(newFriendsId);
						myFriends.setFriendsId(newFriendsId);
						myFriends.setBlockStatus(newBlockStatus);
						myFriends.setMeOnFriendRoom(0, id);
					}
					dialog.dismiss();
					((MainActivity)mContext).onSectionAttached(0);
				}
			});
	        cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
	        dialog.show();
        }  
    };
    
    /**
     * Finds the first MyFriends object whose userObjectId equals friendId. It drops the current
     * user's id from that object's friendsId, together with the blockStatus entry at the same
     * index, and saves the object in the background.
     */
    public void removeMeFromFriendAddressRoom( final String friendId ) { 
    	final String currentUserId = ParseUser.getCurrentUser().getObjectId();
		ParseQuery<ParseObject> query = ParseQuery.getQuery("MyFriends");
		query.whereEqualTo("userObjectId",  friendId);
		
		query.getFirstInBackground(new GetCallback<ParseObject>() {
			public void done(ParseObject object, ParseException e) {
			    // The object is null when the query finds no match or fails; then the only effect
			    // is the log line.
			    if (object == null) {
			      Log.d("score", "The getFirst request failed.");
			    } else {
			    	String ffriendsId = object.getString("friendsId");
			    	String fblockStatus = object.getString("blockStatus");
			    	ArrayList<String> list = getArrayFromString(ffriendsId);
			    	ArrayList<String> blockedList = getArrayFromString(fblockStatus);
			    	
			    	for(int i = 0; i < list.size(); i ++ ) {
			    		if(list.get(i).equals(currentUserId) ) {
			    			blockedList.remove(i);
			    			list.remove(i);
			    		}
			    	}
			    	ffriendsId = getStringFromList(list);
			    	fblockStatus = getStringFromList(blockedList);
			    	
				    object.put("friendsId", ffriendsId);
				    object.put("blockStatus", fblockStatus);
				    object.saveInBackground();
			      Log.d("score", "Retrieved the object.");
			    }
			  }
		});
    }
    
	/**
	 * Clears the adapter's references through free() before the superclass finalizer runs.
	 */
	@Override
    protected void finalize() throws Throwable
    {
		free();
        super.finalize();
    }
	private void free(){
		inflater= null;
	    infoList = null;
	    viewHolder = null;
	    mContext = null;
	}
	
	/**
	 * Splits on commas; null gives an empty list and "" gives [""]. Example: "a,b" gives [a, b],
	 * and trailing empty parts are dropped, so "a,b," also gives [a, b].
	 */
	ArrayList<String> getArrayFromString( String value ) {
		ArrayList<String> result = new  ArrayList<String>();
		if( value != null ) {
			String[] parts = value.split(",");
			for( int i = 0; i < parts.length; i ++ ) {
				result.add(parts[i]);
			}
		}
		return result;
	}

	/**
	 * Joins the entries with commas as the inverse of getArrayFromString: [a, b, c] becomes
	 * "a,b,c" and an empty list becomes "".
	 */
	String getStringFromList(ArrayList<String> value) {
		String result = "";
		if( value.size() > 0 ) {
			result = value.get(0);
			if( value.size() > 1 ) {
				for(int i = 1; i < value.size(); i ++) {
					result = result + "," + value.get(i);
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns "" when no friend ids are stored.
	 */
	private String getFriendsId() {
		SharedPreferences pref = mContext.getSharedPreferences("pref", mContext.MODE_PRIVATE);
		return pref.getString("friends_id", "");
	}
	
	private void saveFriendsId(String friendsId) {
		SharedPreferences pref = mContext.getSharedPreferences("pref", mContext.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("friends_id", friendsId);
		// commit writes synchronously, so the new value is stored before the MyFriends updates
		// that follow.
		editor.commit();
	}
	
	/**
	 * Reads the comma-separated block flags, "" when none are stored.
	 */
	private String getBlockStatus() {
		SharedPreferences pref = mContext.getSharedPreferences("pref", mContext.MODE_PRIVATE);
		return pref.getString("block_status", "");
	}
	
	private void saveBlockStatus(String value) {
		SharedPreferences pref = mContext.getSharedPreferences("pref", mContext.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("block_status", value);
		editor.commit();
	}
}
