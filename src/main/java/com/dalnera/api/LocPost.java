/*
 * Reports the device position to Parse through the fused location provider. The constructor
 * configures a high-accuracy request and a GoogleApiClient, then starts connecting. onConnected
 * stores the last known fix in shared preferences, posts it once and starts periodic updates.
 * After that, each onLocationChanged replaces currentLocation and posts again, and every post
 * creates a new publicly readable AnywallPost with the coordinates and a timestamp.
 */
package com.dalnera.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.parse.ParseACL;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import java.text.DateFormat;
import java.util.Date;

public class LocPost implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    Context m_context;
    
	// Milliseconds per second
    private static final int MILLISECONDS_PER_SECOND = 1000;
    // Update frequency in seconds
    private static final int UPDATE_INTERVAL_IN_SECONDS = 5;
    // Update frequency in milliseconds
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = MILLISECONDS_PER_SECOND
            * UPDATE_INTERVAL_IN_SECONDS;
    // The fastest update frequency, in seconds
    private static final int FAST_CEILING_IN_SECONDS = 1;
    // Fastest update frequency in milliseconds
    private static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS =
            MILLISECONDS_PER_SECOND * FAST_CEILING_IN_SECONDS;

    private ParseGeoPoint geoPoint;
    /**
     * Captured once at construction, and post reads its username and objectId, so a user must be
     * logged in before this object is built.
     */
    private ParseUser currentUser;
    private Location currentLocation;
    
    private LocationRequest locationRequest;
    private GoogleApiClient locationClient;
    
	public LocPost(Context context){     
		m_context=context;
		currentUser=ParseUser.getCurrentUser();
	   	locationRequest = LocationRequest.create();
        // 5 s × 1000 = 5000 ms between requested fixes.
        locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // 1 s × 1000 = 1000 ms, so fixes obtained for other requests can arrive as often as once a
        // second.
        locationRequest.setFastestInterval(FAST_INTERVAL_CEILING_IN_MILLISECONDS);
            	        
        locationClient= new GoogleApiClient.Builder(m_context)
         .addApi(LocationServices.API)
         .addConnectionCallbacks(this)
         .addOnConnectionFailedListener(this)
         .build();
        
		// Connecting is asynchronous; the location calls wait for onConnected, which runs only
		// after the connection succeeds.
		locationClient.connect();
	}
	
	
	@Override	
    public void onLocationChanged(Location location) {
        currentLocation=location;
        
        post();
        
    }
	
    /**
     * Nothing in this class reconnects, so a new LocPost is needed to resume posting after this.
     */
    public void stop(){
    	locationClient.disconnect();
    }

    @Override
	public void onConnectionFailed(ConnectionResult result) {
		
	}

	@Override
	public void onConnected(Bundle connectionHint) {
        // Null when Play services are unavailable or no fix is cached yet; then nothing is stored
        // and post returns early.
        currentLocation=getLocation();
        // Any value stored under this key makes LocationPost.getPostState return a non-empty
        // string for the same user.
        if(currentLocation!=null){
	        // Uses the same "poststate_" key as LocationPost.
	        savePostState(currentUser.getUsername(), currentLocation.toString());
        }
        
        post();
        // Started only after the first post, so the first report uses the cached fix and later
        // ones follow the request built in the constructor.
        startPeriodicUpdates();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		
	}
	
    private Location getLocation() {
        // getLastLocation is consulted only when isGooglePlayServicesAvailable reports SUCCESS;
        // any other result code yields null.
        return servicesConnected() ? LocationServices.FusedLocationApi.getLastLocation(locationClient) : null;
    }

    private boolean servicesConnected() {
        @SuppressWarnings("deprecation")
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_context);
        return resultCode== ConnectionResult.SUCCESS;
    }

    private void startPeriodicUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, this);
    }
    
	private void post(){
        // Without a location nothing is sent.
        if(currentLocation!=null){
            geoPoint = new ParseGeoPoint(currentLocation.getLatitude(),currentLocation.getLongitude());
        }else{
        	return;
        }

        String lastTime=DateFormat.getDateTimeInstance().format(new Date());
                
        AnywallPost post = new AnywallPost();
        post.setLocation(geoPoint);
        post.setText(lastTime);
        // The user pointer comes from the current session, while userName and userObjectId come
        // from the user captured in the constructor.
        post.setUser(ParseUser.getCurrentUser());
        post.put("userName", currentUser.getUsername());
        post.put("userObjectId", currentUser.getObjectId());
        
        // A new ParseACL grants nothing, so adding public read lets anyone read the post without
        // giving others write access.
        ParseACL acl = new ParseACL();
        acl.setPublicReadAccess(true);
        post.setACL(acl);
        
		// Each post saves a new row.
        post.saveInBackground();
      }

	
	private void savePostState(String username, String state){
		SharedPreferences pref=m_context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=pref.edit();
		String key="poststate_"+username;
		editor.putString(key, state);
		editor.commit();
	}
	
}
