/*
 * Shows a popup for an incoming invite or chat request whose message, friend id, sender username
 * and type arrive as intent extras. Pressing OK first pushes a reply notification to the sender's
 * Android installations, then either adds the friend or opens a conversation. OK and Cancel both
 * close the popup. Adding a friend checks the server list from MyFriends and appends the id and a
 * block flag to the comma-separated lists saved locally under friends_id and block_status. It then
 * writes them to the server and, on success, saves them back locally.
 */
package com.dalnera.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnera.MainActivity;
import com.dalnera.MessagingActivity;
import com.dalnera.R;
import com.dalnera.friends.MyFriends;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowPopUp extends Activity implements View.OnClickListener {
	Button ok;
	Button cancel;
	TextView message;
	boolean click=true;
	private Intent chatIntent;
	/**
	 * Opened after a new friend is added, whether or not the server write succeeded.
	 */
	private Intent intent;
	private String addingFriendId;
	private String sentUsername;
	private ParseUser sentUser=null;
	private ParseUser currentUser=null;
	private String currentUserId;
	private String type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Cupon");
        setContentView(R.layout.popupdialog);

        intent=new Intent(getApplicationContext(),MainActivity.class);
        chatIntent=new Intent(getApplicationContext(),MessagingActivity.class);
        
        String strMessage=getIntent().getStringExtra("message");
        // The extra key is read as "firendId", so the sender must use that exact spelling.
        addingFriendId=getIntent().getStringExtra("firendId");
        sentUsername=getIntent().getStringExtra("sentUser");
        message=(TextView)findViewById(R.id.message);
        message.setText(strMessage);
        
        // type must be present, since onClick calls equals on it when OK is pressed.
        type=getIntent().getStringExtra("type");
        ok=(Button)findViewById(R.id.popOkB);
        ok.setOnClickListener(this);
        
        cancel=(Button)findViewById(R.id.popCancelB);
        cancel.setOnClickListener(this);

        currentUser=ParseUser.getCurrentUser();
        // Requires a logged-in user; this id keys the MyFriends lookup.
        currentUserId=currentUser.getObjectId();

    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.popOkB:
				// Any other type sends nothing and only closes the popup.
				if(type.equals("invite")){
					sendResponsePush("Your friend added you on his address room.");
					addFriend();
				}
				else if(type.equals("chat")){
					sendResponsePush("Your friend is online.");
					openConversation();
				}
				// falls through to close the popup

			case R.id.popCancelB:
				finish();
				break;
			default:
				;
		}
	}
	
	@Override
	public void onBackPressed(){
		// Back closes the popup without sending any reply.
		finish();
	}
	
	public void sendResponsePush(String message){
        try{
            JSONObject obj = new JSONObject();
            obj.put("alert", message);//Send Push Message
            obj.put("action", "com.dalnera.UPDATE_STATUS");
            // The type "response" and customdata carrying the sender's objectId let the receiver
            // identify who answered.
            obj.put("type", "response");
            obj.put("sendingUser", currentUser.getUsername());//SendingUser of Messages
            obj.put("customdata", currentUser.getObjectId());//SendingUserId of Messages
                        
            ParsePush push = new ParsePush(); 
            //You can implement the channel subscription by username or email or others
            ParseQuery<ParseInstallation> query = ParseInstallation.getQuery();
            query.whereEqualTo("deviceType", "android");
            // Targets Android installations whose username field equals the original sender, so
            // that field must be set on installations.
            query.whereEqualTo("username", sentUsername);
            push.setQuery(query);
            
            push.setData(obj);
            // Sent in the background with no callback, so delivery failures are not reported.
            push.sendInBackground();
        }catch(JSONException e)
        {
            Toast.makeText(getApplicationContext(), "Sorry, can not notice", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
		
	}
	
	public void openConversation(){		
		ParseQuery<ParseUser> query=ParseUser.getQuery();
		// Searches only the local datastore, so the sender must already be pinned locally; the
		// first match is used.
		query.fromLocalDatastore();
		query.whereEqualTo("username", sentUsername);
    	query.findInBackground(new FindCallback<ParseUser>(){
    		@Override
			public void done(List<ParseUser> user, ParseException e){
				if(e==null && user!=null && !user.isEmpty()){	    						
				    Intent intent=new Intent(getApplicationContext(),MessagingActivity.class);
				    intent.putExtra("RECIPIENT_ID", user.get(0).getObjectId());
				    intent.putExtra("wherefrom", "respond");
				    startActivity(intent);										
				}
				else{
		            Toast.makeText(getApplicationContext(), "Error finding this user",Toast.LENGTH_SHORT).show();						
				}
			}	
    	});
	}
	
	public void addFriend(){		
		MyFriends myfriends=new MyFriends(currentUserId);
		// A comma-separated id list, for example "a,b" becomes ["a", "b"].
		String fid=myfriends.getFriendsId();
		List<String> strArray=getStringArrayFromString(fid);

		int flength=strArray.size();
		//if server request is failed
		if(strArray.get(0).equals("failed")){
			Toast.makeText(getApplicationContext(), "Server request is failed!", Toast.LENGTH_SHORT).show();
			return;
		}
		
		boolean isAleadyExist=false;
		for(int i=0; i<flength; i++){
		if(strArray.get(i).equals(addingFriendId)){
			isAleadyExist=true;
		}
		}
		
		// The new list extends the locally saved ids, not the server list just fetched.
		String friends=getFriendsId();
		if(isAleadyExist){
				Toast.makeText(getApplicationContext(), "Sorry, This user is already exist on your address room", Toast.LENGTH_LONG).show();
		}
		else{
			// For example "" becomes the new id alone, while "A,B" becomes "A,B,X" for id X.
			if(friends.equals("")){
				friends+=addingFriendId;
			}
			else{
				friends+=",";
				friends+=addingFriendId;	
			}
		
			// One "1" is appended in step with each added friend, for example "1,1" becomes
			// "1,1,1".
			String blockStatus=getBlockStatus();
			if(blockStatus.equals("")){
				blockStatus+="1";
			}
			else{
				blockStatus+=",1";
			}
		
			// Local copies are saved only when the server write reports true; on false no message
			// is shown.
			if(myfriends.addFriendId(friends,blockStatus)){
				saveFriendsId(friends);
				saveBlockStatus(blockStatus);
				Toast.makeText(getApplicationContext(), "Successfully added!!!", Toast.LENGTH_LONG).show();
			}
			startActivity(intent);
		}
	}
	
	private List<String> getStringArrayFromString(String value){
		// Arrays.asList gives a fixed-size list backed by the split array.
		return Arrays.asList(value.split(","));
	}

	
	private String getFriendsId(){
		SharedPreferences pref=getSharedPreferences("pref", Context.MODE_PRIVATE);
		// Returns "" when nothing is saved yet.
		return pref.getString("friends_id", "");
	}
	
	private void saveFriendsId(String friendsId){
		SharedPreferences pref=getSharedPreferences("pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=pref.edit();
		editor.putString("friends_id", friendsId);
		editor.commit();
	}

	private String getBlockStatus(){
		SharedPreferences pref=getSharedPreferences("pref", Context.MODE_PRIVATE);
		return pref.getString("block_status", "");
	}
	
	private void saveBlockStatus(String value){
		SharedPreferences pref=getSharedPreferences("pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=pref.edit();
		editor.putString("block_status", value);
		editor.commit();
	}
}
