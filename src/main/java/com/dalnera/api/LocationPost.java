/*
 * Posts the device position to Parse using the platform LocationManager, as a plain object built
 * with a caller's Context even though it extends Service. The constructor calls getLocation, which
 * registers for network and/or GPS updates, reads a last known fix into m_location and posts. Each
 * later onLocationChanged or onStatusChanged posts again from m_location. Every post shows a
 * non-cancelable progress dialog and saves a new publicly readable AnywallPost. On the user's
 * first successful save it marks the shared preferences state, and stopUsingGPS unregisters the
 * listener.
 */
package com.dalnera.api;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.dalnera.R;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.DateFormat;
import java.util.Date;

@SuppressWarnings("deprecation")
public class LocationPost extends Service implements LocationListener{
    /**
     * All system-service, dialog and preference calls go through this context rather than the
     * Service's own.
     */
    private final Context mContext;

    boolean isGPSEnabled = false;

    boolean isNetworkEnabled = false;

    /**
     * Set true once either provider is enabled and never reset.
     */
    boolean canGetLocation = false;

    Location m_location;
    double latitude;
    /**
     * Cached coordinates keep their last value, or 0.0 if never set, while m_location is null;
     * getLatitude and getLongitude refresh them from m_location when it is present.
     */
    double longitude;

    /**
     * Minimum movement of 10 m between updates.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    /**
     * 1000 × 60 × 1 = 60000 ms, one minute between updates.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1;
    protected LocationManager locationManager;

    private ParseUser currentUser;
    
    private ParseGeoPoint geoPoint;
    public LocationPost(Context context) {
        this.mContext = context;
        currentUser=ParseUser.getCurrentUser();
        // Registers listeners and may post during construction, so a logged-in current user must
        // already exist.
        getLocation();
    }

    public Location getLocation() {
        try {
            locationManager = (LocationManager) mContext
                    .getSystemService(LOCATION_SERVICE);
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With neither provider enabled nothing is registered or posted, and the previous
            // m_location is returned.
            if (isGPSEnabled || isNetworkEnabled) {
                this.canGetLocation = true;
                
                // Network is tried first, so a cached network fix takes precedence over GPS.
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    Log.d("Network", "Network");
                    if (locationManager != null) {
                        m_location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (m_location != null) {
                            latitude = m_location.getLatitude();
                            longitude = m_location.getLongitude();
                        }
                    }
                }

                if (isGPSEnabled) {
                    // GPS is registered only while m_location is null, so a fix from the network
                    // step, an earlier call or a callback skips GPS entirely.
                    if (m_location == null) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        Log.d("GPS Enabled", "GPS Enabled");
                        if (locationManager != null) {
                            m_location = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (m_location != null) {
                                latitude = m_location.getLatitude();
                                longitude = m_location.getLongitude();
                            }
                        }
                    }
                }
                // Each call posts at most once; post itself returns when no fix is known.
                post();
            }

        } catch (Exception e) {
            // Any failure, including a missing location permission, is only printed, and the
            // method still returns whatever m_location holds.
            e.printStackTrace();
        }

        return m_location;
    }

    private void post(){
    	if(canGetLocation && m_location != null){
            geoPoint = geoPointFromLocation(m_location);
            String lastTime=DateFormat.getDateTimeInstance().format(new Date());
            
            // Non-cancelable, so it stays until the save callback dismisses it, whether the save
            // succeeded or failed.
            final ProgressDialog dialog = new ProgressDialog(mContext);
            dialog.setMessage(mContext.getString(R.string.progress_post));
            dialog.setCancelable(false);
            dialog.show();
            
            AnywallPost post = new AnywallPost();
            post.setLocation(geoPoint);
            post.setText(lastTime);
            post.setUser(ParseUser.getCurrentUser());
            post.put("userName", currentUser.getUsername());
            post.put("userObjectId", currentUser.getObjectId());
            
            ParseACL acl = new ParseACL();
            acl.setPublicReadAccess(true);
            post.setACL(acl);
            // Shadows the field with the session's current user, read at post time for the state
            // key used in the callback.
            final ParseUser currentUser=ParseUser.getCurrentUser();
        	// An empty state for this username means the first save; every post saves a new row.
        	// The key is shared with LocPost.
        	final boolean firstPost = getPostState(currentUser.getUsername()).equals("");
            // firstPost is fixed when post starts, so posts started before the first save
            // completes all see an empty state.
            post.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    dialog.dismiss();
                    // The state is marked "posted" only once the first save has succeeded.
                    if(firstPost && e == null) savePostState(currentUser.getUsername(), "posted");
                }
              });
    	}
    }
    
    private String getPostState(String username){
		SharedPreferences pref=mContext.getSharedPreferences("pref", Context.MODE_PRIVATE);
		String key="poststate_"+username;
		// Returns "" when no state was saved for this username under the key "poststate_" followed
		// by the username.
		return pref.getString(key, "");
	}
	
	private void savePostState(String username, String state){
		SharedPreferences pref=mContext.getSharedPreferences("pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=pref.edit();
		String key="poststate_"+username;
		editor.putString(key, state);
		editor.commit();
	}
	

    private ParseGeoPoint geoPointFromLocation(Location loc) {
        return new ParseGeoPoint(loc.getLatitude(), loc.getLongitude());
    }
    
    /**
     * removeUpdates drops both provider registrations made by getLocation; the null check covers a
     * getLocation that failed before assigning locationManager.
     */
    public void stopUsingGPS(){
        if(locationManager != null){
            locationManager.removeUpdates(LocationPost.this);
        }       
    }

    
    public double getLatitude(){
        if(m_location != null){
            latitude = m_location.getLatitude();
        }
        return latitude;
    }  
    public double getLongitude(){
        if(m_location != null){
            longitude = m_location.getLongitude();
        }
        return longitude;
    }
  
    public boolean canGetLocation() {
        return this.canGetLocation;
    }


	@Override
	public void onLocationChanged(Location location) {
		m_location = location;
		post();
	}


	/**
	 * Disabling a provider leaves m_location and canGetLocation untouched.
	 */
	@Override
	public void onProviderDisabled(String provider) {

	}


	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
        // Status changes post again with the current m_location, so a post can repeat an unchanged
        // fix.
        post();
	}
	
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound.
        return null;
    }

}
