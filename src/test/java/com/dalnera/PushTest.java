/*
 * Feeds the app pushes in the form Parse's broadcast receiver gets them, then checks the ShowPopUp
 * screen they raise and what its buttons do. receive builds the payload, delivers it to the app's
 * package and idles the main looper so the receiver runs. It then builds the popup from the intent
 * that was started. The accept tests check the friend row or chat that results and the "response"
 * push sent back to the sender. The cancel test checks that nothing further starts.
 */
package com.dalnera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dalnera.api.ShowPopUp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PushTest extends BackendTest {

    /** Hands the app a push as Parse's receiver gets it from the device, and opens the popup it starts. */
    private static ShowPopUp receive(JSONObject from, String type) throws Exception {
        // The payload carries the sender's username and objectId. Its type decides whether the
        // popup handles an invite or a chat.
        JSONObject data = new JSONObject().put("alert", "From " + from.getString("username"))
                .put("action", "com.dalnera.UPDATE_STATUS").put("type", type)
                .put("sendingUser", from.getString("username")).put("customdata", from.getString("objectId"));
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits delivery to this app's receivers. The data travels as a JSON string in
        // the com.parse.Data extra.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data.toString()));
        // Broadcasts are handled on the main looper, so it is idled before looking for the started
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        // The popup intent is taken from the application's shadow and must name ShowPopUp.
        Intent popUp = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowPopUp.class.getName(), popUp.getComponent().getClassName());
        ShowPopUp screen = Robolectric.buildActivity(ShowPopUp.class, popUp).setup().get();
        assertEquals("From " + from.getString("username"), ((TextView) screen.findViewById(R.id.message)).getText().toString());
        return screen;
    }

    @Test
    public void acceptedInviteAddsSenderAndResponds() throws Exception {
        JSONObject me = newUser("me");
        JSONObject bob = newUser("bob");
        // Opens the main screen as this user before the push arrives.
        openFriendsList(me);
        ShowPopUp popUp = receive(bob, "invite");
        popUp.findViewById(R.id.popOkB).performClick();

        assertTrue(popUp.isFinishing());
        assertTrue(ShadowToast.showedToast("Successfully added!!!"));
        assertEquals(MainActivity.class.getName(), shadowOf(popUp).getNextStartedActivity().getComponent().getClassName());
        // Polls this user's friends row until its friendsId holds bob's objectId.
        waitFor(() -> friendsRow(me.getString("objectId")).getString("friendsId").equals(bob.getString("objectId")));
        // pushTo gives null until a push to bob exists, so this wait ends once the reply has been
        // sent.
        waitFor(() -> pushTo(bob.getString("username")) != null);
        assertEquals("response", pushTo(bob.getString("username")).getString("type"));
        assertEquals(me.getString("username"), pushTo(bob.getString("username")).getString("sendingUser"));
    }

    @Test
    public void acceptedChatRespondsAndOpensConversation() throws Exception {
        JSONObject me = newUser("me");
        JSONObject bob = newUser("bob");
        openFriendsList(me);
        ShowPopUp popUp = receive(bob, "chat");
        popUp.findViewById(R.id.popOkB).performClick();

        // The conversation starts asynchronously. Peeking waits without using up the intent that
        // the next line takes.
        waitFor(() -> shadowOf(popUp).peekNextStartedActivity() != null);
        Intent chat = shadowOf(popUp).getNextStartedActivity();
        assertEquals(MessagingActivity.class.getName(), chat.getComponent().getClassName());
        // The chat is opened with the sender's objectId as RECIPIENT_ID.
        assertEquals(bob.getString("objectId"), chat.getStringExtra("RECIPIENT_ID"));
        waitFor(() -> pushTo(bob.getString("username")) != null);
        assertEquals("response", pushTo(bob.getString("username")).getString("type"));
    }

    @Test
    public void cancelOrBackCloses() throws Exception {
        JSONObject bob = newUser("bob");
        // Here the user is only signed in, and no main screen is opened.
        signIn(newUser("me"));
        ShowPopUp popUp = receive(bob, "invite");
        popUp.findViewById(R.id.popCancelB).performClick();
        assertTrue(popUp.isFinishing());
        // A null next activity shows that cancel closed the popup without opening anything.
        assertNull(shadowOf(popUp).getNextStartedActivity());

        popUp = receive(bob, "chat");
        // Back is tried on a chat popup, so the two halves cover both push types and both ways of
        // closing.
        popUp.onBackPressed();
        assertTrue(popUp.isFinishing());
        assertNull(shadowOf(popUp).getNextStartedActivity());
    }
}
