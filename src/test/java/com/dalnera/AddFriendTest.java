/*
 * Drives the add-friend section end to end against the running backend. Each test creates fresh
 * users, logs in through the real login screen, and waits for the friends list and then the
 * add-friend form. It then checks toasts, preferences, and the server rows or pushes that the app
 * wrote. Server writes happen in the background, so checks on server state go through waitFor
 * instead of being made once.
 */
package com.dalnera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;
import android.widget.AutoCompleteTextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AddFriendTest extends BackendTest {

    /**
     * The three lookup fields are AutoCompleteTextViews, so the helpers can also inspect their
     * adapters.
     */
    private static AutoCompleteTextView field(MainActivity main, int id) {
        return (AutoCompleteTextView) main.findViewById(id);
    }

    /**
     * Adding by name must show a toast, restart MainActivity, and store the friend's id in the
     * preferences. It must also append the id with status "1" to the user's MyFriends row, and
     * push an invite whose customdata and sendingUser name the sender.
     */
    @Test
    public void addsFriendByNameAndSendsInvite() throws Exception {
        JSONObject me = newUser("me");
        JSONObject bob = newUser("bob");
        MainActivity main = openFriendsList(me);
        openAddFriend(main);
        field(main, R.id.findfriendname).setText(bob.getString("username"));
        main.findViewById(R.id.inviteButton).performClick();

        assertTrue(ShadowToast.showedToast("Successfully added!!!"));
        // The restart shows up as the next started activity.
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(bob.getString("objectId"), main.getSharedPreferences("pref", 0).getString("friends_id", null));
        // The row is saved in the background, so the test polls until the friend's id appears.
        waitFor(() -> friendsRow(me.getString("objectId")).getString("friendsId").equals(bob.getString("objectId")));
        assertEquals("1", friendsRow(me.getString("objectId")).getString("blockStatus"));
        waitFor(() -> pushTo(bob.getString("username")) != null);
        JSONObject invite = pushTo(bob.getString("username"));
        assertEquals("invite", invite.getString("type"));
        assertEquals("com.dalnera.UPDATE_STATUS", invite.getString("action"));
        assertEquals(me.getString("objectId"), invite.getString("customdata"));
        assertEquals(me.getString("username"), invite.getString("sendingUser"));
    }

    /**
     * Clicks once right after a pause and resume, waits until the name field holds a new adapter
     * object, then clicks again. The second click must add the friend.
     */
    @Test
    public void inviteWaitsForTheReloadOnResume() throws Exception {
        JSONObject bob = newUser("bob");
        ActivityController<MainActivity> screen = logInAndOpenMain(newUser("me"));
        MainActivity main = openFriendsList(screen);
        openAddFriend(main);
        // The adapter object before the pause; a different one afterwards marks the reload.
        Object loaded = field(main, R.id.findfriendname).getAdapter();
        field(main, R.id.findfriendname).setText(bob.getString("username"));
        screen.pause().resume();
        main.findViewById(R.id.inviteButton).performClick();
        waitFor(() -> field(main, R.id.findfriendname).getAdapter() != loaded);
        main.findViewById(R.id.inviteButton).performClick();
        assertTrue(ShadowToast.showedToast("Successfully added!!!"));
    }

    @Test
    public void unknownUserIsNotRegistered() throws Exception {
        MainActivity main = openFriendsList(newUser("me"));
        openAddFriend(main);
        // Only the email field is filled, and an address that matches no user must give the
        // not-registered toast.
        field(main, R.id.findfriendemail).setText("nobody@example.com");
        main.findViewById(R.id.inviteButton).performClick();
        assertTrue(ShadowToast.showedToast("Sorry, This user is not registered"));
    }

    @Test
    public void friendByPhoneAlreadyExists() throws Exception {
        JSONObject me = newUser("me");
        JSONObject bob = newUser("bob");
        // Bob is already in the row with status "1" before the screen opens, so entering his phone
        // number must be refused.
        setFriends(me, bob.getString("objectId"), "1");
        MainActivity main = openFriendsList(me);
        openAddFriend(main);
        field(main, R.id.findfriendnumber).setText(bob.getString("phone_number"));
        main.findViewById(R.id.inviteButton).performClick();
        assertTrue(ShadowToast.showedToast("Sorry, This user is already exist on your friends part"));
    }

    @Test
    public void withoutFriendsRowAddingFails() throws Exception {
        JSONObject me = newUser("me");
        // Deletes the user's MyFriends row on the server before login, so the app finds no row to
        // add to.
        rest("DELETE", "classes/MyFriends/" + friendsRow(me.getString("objectId")).getString("objectId"), null);
        MainActivity main = logInAndOpenMain(me).get();
        // The failure toast follows a background query, hence the wait.
        waitFor(() -> ShadowToast.showedToast(
                "Server request is failed! You can not add friend at the moment, Please retry after"));
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickedSuggestionFillsTheFields() throws Exception {
        JSONObject me = newUser("me");
        newUser("al");
        JSONObject bob = newUser("bob");
        MainActivity main = openFriendsList(me);
        openAddFriend(main);
        // Expands the search item the add-friend section puts in the menu, to get its SearchView.
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchView search = (SearchView) main.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery(bob.getString("username"), false);
        // The other user's name cannot contain bob's full name, so bob is suggestion 0; clicking
        // it must fill all three fields.
        search.getSuggestionsAdapter().getView(0, null, search).performClick();

        assertEquals(bob.getString("username"), field(main, R.id.findfriendname).getText().toString());
        assertEquals(bob.getString("email"), field(main, R.id.findfriendemail).getText().toString());
        assertEquals(bob.getString("phone_number"), field(main, R.id.findfriendnumber).getText().toString());
    }

    @Test
    public void reusedSuggestionRowShowsAndPicksItsOwnUser() throws Exception {
        JSONObject me = newUser("me");
        // Two users share the prefix, so the query yields at least two suggestion rows.
        newUser("pick");
        newUser("pick");
        MainActivity main = openFriendsList(me);
        openAddFriend(main);
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchView search = (SearchView) main.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("pick", false);
        CursorAdapter suggestions = search.getSuggestionsAdapter();
        View first = suggestions.getView(0, null, search);
        String second = ((TextView) suggestions.getView(1, null, search)).getText().toString();
        // Passes row 0's view back in as the recycled view for row 1, as a ListView would. The
        // recycled view must show and pick row 1's user, not keep row 0's.
        suggestions.getView(1, first, search).performClick();
        assertEquals(second, ((TextView) first).getText().toString());
        assertEquals(second, field(main, R.id.findfriendname).getText().toString());
    }
}
