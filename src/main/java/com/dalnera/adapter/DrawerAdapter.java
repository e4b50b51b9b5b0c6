/*
 * Builds the navigation drawer as a RecyclerView with exactly one row, which holds the current
 * user's name, email and picture and five tappable sections. The constructor stores the context,
 * the drawer fragment and the activity in static fields. The static preference helpers and the
 * static ViewHolder read those fields, so an adapter must be constructed before any holder is
 * created. The holder fills in the profile data when it is built. Each section's click hides the
 * drawer and then passes a fixed section number to MainActivity.onNavigationDrawerItemSelected.
 */
package com.dalnera.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnera.MainActivity;
import com.dalnera.R;
import com.dalnera.fragment.NavigationDrawerFragment;
import com.parse.ParseImageView;

import java.io.File;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.ViewHolder>{
	/**
	 * Static so that the static ViewHolder and the helpers can reach them; each new adapter
	 * overwrites the values set by the previous one.
	 */
	static Context context;
	static NavigationDrawerFragment ndFragment;
	static MainActivity mainActivity = null;
	/**
	 * The context must be a MainActivity, because the cast below throws ClassCastException for any
	 * other context.
	 */
	public DrawerAdapter(Context c,NavigationDrawerFragment ndf) {
		context = c;
		mainActivity = (MainActivity)c;
		ndFragment = ndf;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the row itself.
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_adapter, parent, false);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				switch(v.getId()) {
				default:
					break;
				}
			}
		});
		return new ViewHolder(v, viewType);
	}

	@Override
	public int getItemCount() {
		// The whole drawer is one item, so the count is fixed at 1 and the position passed to the
		// other callbacks is always 0.
		return 1;
	}

	/**
	 * Left empty because all content and listeners are set in the ViewHolder constructor, at the
	 * time the holder is created.
	 */
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
	}
	
	/**
	 * Returns "" when no username has been stored.
	 */
	static String getUserName() {
		SharedPreferences pref = mainActivity.getSharedPreferences("pref", mainActivity.MODE_PRIVATE);
		
		return pref.getString("username", "");
	}
	
	/**
	 * The email is keyed per user, for example username "user1" is read from "email_user1"; the
	 * result is "" if nothing is stored.
	 */
	static String getEmail(String username) {
		SharedPreferences pref = mainActivity.getSharedPreferences("pref", mainActivity.MODE_PRIVATE);
		String key = "email_" + username;
		return pref.getString(key, "");
	}
	
	/**
	 * Returns a file-system path, keyed as "path_" + username, which the holder decodes into the
	 * profile bitmap.
	 */
	static String getImagePath(String username) {
		SharedPreferences pref = mainActivity.getSharedPreferences("pref", mainActivity.MODE_PRIVATE);
		String key = "path_" + username;
		return pref.getString(key, "");
	}
	
	public static class ViewHolder extends RecyclerView.ViewHolder {
		View layout_profile;
		View layout_friends;
		View layout_addFriend;
		View layout_geoLocations;
		View layout_logout;
		/**
		 * ViewType is not used, since the adapter has only one kind of row.
		 */
		public ViewHolder(View itemView, int ViewType) {
			super(itemView);
			String currentUserName = getUserName();
			String currentUserEmail = getEmail(currentUserName);
			String currentUserImage = getImagePath(currentUserName);
			
			TextView profile_name = (TextView)itemView.findViewById(R.id.profile_name);
			TextView profile_email = (TextView)itemView.findViewById(R.id.profile_email);
			ParseImageView profile_image = (ParseImageView)itemView.findViewById(R.id.profile_image);
			
			profile_name.setText(currentUserName);
    		// The email and picture are set only when both the name and the image path are
    		// non-empty; with a name but no path, the email view keeps its layout text.
    		if( !"".equals(currentUserName) && currentUserName != null &&
    				!"".equals(currentUserImage) && currentUserImage != null ) {
    			profile_email.setText(currentUserEmail);
    			File imgFile = new  File(currentUserImage);
    			// The bitmap is decoded only if the file exists, so a stale path leaves the image
    			// unchanged.
    			if(imgFile.exists()){
    		        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
    		        profile_image.setImageBitmap(myBitmap);
    			}
    		}
    		
			// Each section hides the drawer first and then selects its section: profile 4, friends
			// 0, add friend 1, geo locations 2, logout 3.
			layout_profile = itemView.findViewById(R.id.layout_profile);
			layout_profile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ndFragment.hideDrawerLayout();
					mainActivity.onNavigationDrawerItemSelected(4);
				}
			});
			
			layout_friends =itemView.findViewById(R.id.layout_friends);
			layout_friends.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ndFragment.hideDrawerLayout();
					mainActivity.onNavigationDrawerItemSelected(0);
				}
			});
			
			layout_addFriend = itemView.findViewById(R.id.layout_addFriend);
			layout_addFriend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ndFragment.hideDrawerLayout();
					mainActivity.onNavigationDrawerItemSelected(1);
				}
			});

			layout_geoLocations = itemView.findViewById(R.id.layout_geoLocations);
			layout_geoLocations.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ndFragment.hideDrawerLayout();
					mainActivity.onNavigationDrawerItemSelected(2);
				}
			});
			
			layout_logout = itemView.findViewById(R.id.layout_logout);
			layout_logout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ndFragment.hideDrawerLayout();
					mainActivity.onNavigationDrawerItemSelected(3);
				}
			});
		}
	}
	
}
