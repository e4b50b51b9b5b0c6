/*
 * Turns each push's JSON payload into extras for a ShowPopUp activity and starts it.
 */
package com.dalnera.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the app's pushes (action com.dalnera.UPDATE_STATUS, rebroadcast by Parse's push receiver)
 * and shows them in ShowPopUp.
 */
public class UpdateStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            JSONObject data = new JSONObject(intent.getStringExtra("com.parse.Data"));
            Intent popUp = new Intent(context, ShowPopUp.class);
            // A receiver has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            popUp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // optString gives an empty string for a missing key, so absent fields still reach the
            // pop-up, as empty extras.
            popUp.putExtra("message", data.optString("alert"));
            popUp.putExtra("firendId", data.optString("customdata"));
            popUp.putExtra("sentUser", data.optString("sendingUser"));
            popUp.putExtra("type", data.optString("type"));
            context.startActivity(popUp);
        } catch (JSONException e) {
            // A payload that is not valid JSON is only logged, and no pop-up opens.
            Log.d("push", "Unreadable push data", e);
        }
    }
}
