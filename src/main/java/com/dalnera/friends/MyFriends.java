/*
 * Wraps one user's row in the "MyFriends" Parse class, which holds comma-separated friend ids and
 * matching block status flags. The constructors look the row up in the background and, when it
 * arrives, store it as currentObject and lastObject and split it into listFriends and
 * listBlockedStatus; the fragment form then reports success or a failure code. Getters return
 * "failed" while no row is loaded, and every write saves in the background without waiting.
 * updateBlockStatus toggles one friend's flag and mirrors it in that friend's own row through
 * setMeOnFriendRoom. The list-based methods need the lists filled first, by the load callback or
 * initFriendsList.
 */
package com.dalnera.friends;

import android.util.Log;

import com.dalnera.fragment.FriendsFragment;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyFriends {
	/**
	 * Each instance keeps its own user's row. lastObject is the row loaded most recently; a new
	 * instance for that same user starts from it until its own load returns.
	 */
	private static ParseObject lastObject = null;
	/**
	 * The row this instance reads and writes; null until a load finishes or a cached lastObject
	 * for the same user is reused.
	 */
	private ParseObject currentObject = null;
	/**
	 * Parallel to listBlockedStatus: updateBlockStatus uses one index for both lists.
	 */
	public ArrayList<String> listFriends = null;
	public ArrayList<String> listBlockedStatus = null;
	
	public MyFriends() {
	}
	
	public MyFriends(String userObjectId){
		// The query below still runs and replaces a reused row when it returns; a null
		// userObjectId throws here whenever lastObject is set.
		if(lastObject != null && userObjectId.equals(lastObject.getString("userObjectId"))) currentObject = lastObject;
		ParseQuery<ParseObject> query = ParseQuery.getQuery("MyFriends");
		query.whereEqualTo("userObjectId", userObjectId);
		// The callback runs later, so the fields may still be unset when the constructor returns.
		query.getFirstInBackground(new GetCallback<ParseObject>() {
		  public void done(ParseObject object, ParseException e) {
			    // This form ignores e, and any null object, including no matching row, only logs.
			    if (object == null) {
			      Log.d("score", "The getFirst request failed.");
			    } else {
			    	currentObject = lastObject = object;
			    	String friendsId = object.getString("friendsId");
					String blockStatus = object.getString("blockStatus");
					initFriendsList(friendsId,blockStatus);
					Log.d("score", "Retrieved the object.");
			    }
		  }
		});
	}
	
	public MyFriends(String userObjectId, final FriendsFragment fragment){
		if(lastObject != null && userObjectId.equals(lastObject.getString("userObjectId"))) currentObject = lastObject;
		ParseQuery<ParseObject> query = ParseQuery.getQuery("MyFriends");
		query.whereEqualTo("userObjectId", userObjectId);
		// Captured so the callback can hand this instance to the fragment.
		final MyFriends friends = this;
		query.getFirstInBackground(new GetCallback<ParseObject>() {
		  public void done(ParseObject object, ParseException e) {
			  // getFirst reports "no row" as OBJECT_NOT_FOUND, with a null object.
			  if(e == null || e.getCode() == ParseException.OBJECT_NOT_FOUND){
				    if (object == null) {
					  fragment.failedGetMyFriend(1);
				      Log.d("score", "The getFirst request failed.");
				    } else {
				    	currentObject = lastObject = object;
				    	String friendsId = object.getString("friendsId");
						String blockStatus = object.getString("blockStatus");
						initFriendsList(friendsId,blockStatus);
						// The fragment is called only after the lists are filled, so it can read
						// them at once.
						fragment.getMyFriends(friends);
						Log.d("score", "Retrieved the object.");
				    }
			  }else{
					fragment.failedGetMyFriend(2);
			  }
		  }
		});
	}
	
	public void initFriendsList(String friendsIds, String blockStatuses){
		listFriends = getStringArrayFromString(friendsIds);
		listBlockedStatus = getStringArrayFromString(blockStatuses);
	}
	/**
	 * Null or "" gives an empty list, and "a,b" gives [a, b]. String.split drops trailing empty
	 * pieces, so "a,b," also gives [a, b], while "a,,b" keeps an empty middle entry.
	 */
	ArrayList<String> getStringArrayFromString(String value){
		ArrayList<String> result = new ArrayList<String>();
		if(value != null && !value.equals("")){
			String[] parts = value.split(",");
			List<String> wordList = Arrays.asList(parts);
			for (int i = 0; i < wordList.size(); i++) {
			    result.add(wordList.get(i));
			}
		}
		return result;
	}
	
	public void createNewRow(String userObjectId){
		// The three list fields start as "" rather than missing, so later reads get "" instead of
		// null.
		ParseObject myfriends = new ParseObject("MyFriends");
		myfriends.put("userObjectId", userObjectId);
		myfriends.put("friendsId", "");
		myfriends.put("blockStatus", "");
		myfriends.put("blockFriendsId", "");
		
		// No reference to the new row is kept, so this instance's currentObject is unchanged.
		myfriends.saveInBackground();
	}
	
	/**
	 * "failed" is a sentinel for no loaded row; addFriendId checks for it.
	 */
	public String getUserObjectId(){
		if(currentObject != null){
			return currentObject.getString("userObjectId");
		}else{
			return "failed";
		}
	}
	
	public String getFriendsId(){
		if(currentObject != null){
			return currentObject.getString("friendsId");
		}else{
			return "failed";
		}
	}
	
	public String getBlockedStatus(){
		if(currentObject != null){
			return currentObject.getString("blockStatus");
		}else{
			return "failed";
		}
	}
	
	public boolean updateBlockStatus(int value){
		boolean result = false;
		// Returns false when the list is not loaded or the index is too large; a negative index
		// throws from get.
		if(listBlockedStatus != null){
			if(value< listBlockedStatus.size()){
				// "1" becomes "0" and adds the current user to the friend's blockFriendsId; any
				// other value becomes "1" and removes it.
				if(listBlockedStatus.get(value).equals("1")){
					listBlockedStatus.set(value, "0");
					setMeOnFriendRoom(1,value);
				}else{
					listBlockedStatus.set(value, "1");
					setMeOnFriendRoom(0,value);
				}
				// The whole list is rejoined before saving, e.g. [1, 0, 1] is stored as "1,0,1".
				currentObject.put("blockStatus", getStringFromList(listBlockedStatus));
				currentObject.saveInBackground();
				// true means the local change and saves were started; the friend's row is updated
				// asynchronously.
				result = true;
			}
		}
		
		return result;
	}
	
	// flag 0 removes the current user from the friend's "blockFriendsId" list, flag 1 adds it
	public boolean setMeOnFriendRoom(final int flag, int value){
		boolean result = false;
		if(listFriends != null && value < listFriends.size() ){
			// Requires a logged-in Parse user.
			final String currentUserObjectId = ParseUser.getCurrentUser().getObjectId();
			ParseQuery<ParseObject> query = ParseQuery.getQuery("MyFriends");
			// Finds the friend's own row by the id at position value.
			query.whereEqualTo("userObjectId", listFriends.get(value));
			query.getFirstInBackground(new GetCallback<ParseObject>() {
			  public void done(ParseObject object, ParseException e) {
			    if (object == null) {
			      Log.d("score", "The getFirst request failed.");
			    } else {
			    	String bFriendsId = object.getString("blockFriendsId");
			    	// A friend row without a blockFriendsId field is left untouched.
			    	if(bFriendsId != null){
						ArrayList<String> list = getStringArrayFromString(bFriendsId);
						boolean found = false;
						int index = -1;
						// The scan keeps the last match, so with duplicates case 0 removes only
						// the last occurrence.
						for(int i = 0; i< list.size(); i++){
							if(list.get(i).equals(currentUserObjectId)){
								found = true;
								index = i;
							}
						}
						switch(flag){
						case 0:
							if(index != -1){
								list.remove(index);
								bFriendsId = getStringFromList(list);
							}
							break;
						case 1:
							// Appends only when absent, e.g. "x" plus "me" becomes "x,me"; an
							// empty field becomes just the id.
							if(found == false){
								if(bFriendsId != null && !bFriendsId.equals("")){
									bFriendsId = bFriendsId+","+currentUserObjectId;	
								}else{
									bFriendsId = currentUserObjectId;
								}
								
							}
							break;
						}
						// Written back even when nothing changed, such as removing an id that was
						// not present.
						object.put("blockFriendsId", bFriendsId);
						object.saveInBackground();
						
						Log.d("score", "Retrieved the object.");
			    	}
			    }
			  }
			});
			// true means only that the lookup was started.
			result = true;
		}
		return result;
	}
	
	/**
	 * Inverse of getStringArrayFromString: [a, b, c] gives "a,b,c", and null or an empty list
	 * gives "".
	 */
	String getStringFromList(ArrayList<String> value){
		String result = "";
		if(value != null && value.size()>0){
			result = value.get(0);
			if(value.size() > 1){
				for(int i=1; i< value.size(); i++){
					result = result+","+ value.get(i);
				}
			}
		}
		return result;
	}
	
	public void setFriendsId(String value){
		// Null values and unloaded rows are ignored, and the local lists are not re-split here.
		if(currentObject != null && value != null){
			currentObject.put("friendsId", value);
			currentObject.saveInBackground();
		}
	}
	
	public void setBlockStatus(String value){
		if(currentObject != null && value != null){
			currentObject.put("blockStatus", value);
			currentObject.saveInBackground();
		}
	}
	
	/**
	 * A new friend always starts with status "1". For example, "a"/"1" plus b becomes "a,b"/"1,1".
	 * The local lists follow the stored row.
	 */
	public void addFriendId(String value){
		//update currentObject
		String nowFriendsId = getFriendsId();
		// The new status string comes from the local list, not from the stored field.
		String blockstatus;
		if(listBlockedStatus != null){
			if(listBlockedStatus.size() == 0){
				blockstatus = "1";
			}else{
				blockstatus = getStringFromList(listBlockedStatus) +",1";
			}
			
		}else{
			blockstatus = "1";
		}
		
		// Null means the loaded row has no friendsId field yet, so the new lists hold just this
		// id.
		if(nowFriendsId == null){
			currentObject.put("friendsId", value);
			currentObject.put("blockStatus", "1");
			currentObject.saveInBackground();
			initFriendsList(value, "1");
		}else if(!nowFriendsId.equals("failed")){
			String friendsId;
			if(nowFriendsId.equals("")|| nowFriendsId == null){
				friendsId = value;
			}else{
				friendsId = getFriendsId() + ","+value;
			}
			
			currentObject.put("friendsId", friendsId);
			currentObject.put("blockStatus", blockstatus);
			currentObject.saveInBackground();
			initFriendsList(friendsId, blockstatus);
		}
	}
	
	/**
	 * Replaces both fields wholesale without refreshing the local lists; returns false when no row
	 * is loaded.
	 */
	public boolean addFriendId(String id, String status){
		boolean result = false;
		if(currentObject != null){
			currentObject.put("friendsId", id);
			currentObject.put("blockStatus", status);
			currentObject.saveInBackground();
			result = true;
		}
		return result;
	}
	
	
}
