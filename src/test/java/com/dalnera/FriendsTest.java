/*
 * Exercises the friends list against the running server. It covers the list's order, the search
 * filter, refresh, tapping into a conversation, and block and delete with their effects on the
 * other user's row. It also covers the fallbacks when the row is missing or a request fails.
 * Friends are seeded by writing comma-separated objectId and status lists straight into the
 * MyFriends row before the screen opens. rowChangesStayWithTheirUserAndAligned drives MyFriends
 * directly, without any screen.
 */
package com.dalnera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnera.fragment.AddFriendFrag;
import com.dalnera.friends.MyFriends;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class FriendsTest extends BackendTest {

    private static ListView list(MainActivity main) {
        return (ListView) main.findViewById(R.id.usersListView);
    }

    private static List<String> names(MainActivity main) {
        List<String> names = new ArrayList<>();
        // Returns an empty list until the list view and its adapter exist, so it can be polled
        // before the list has loaded.
        for (int i = 0; list(main) != null && list(main).getAdapter() != null && i < list(main).getAdapter().getCount(); i++) {
            // Adapter items are ParseUser objects, so each name comes from its user.
            names.add(((ParseUser) list(main).getAdapter().getItem(i)).getUsername());
        }
        return names;
    }

    /** Opens the main screen for a user whose friends are the given users, all unblocked. */
    private static MainActivity mainWithFriends(JSONObject user, JSONObject... friends) throws Exception {
        String ids = "";
        String status = "";
        for (JSONObject friend : friends) {
            // Joins with commas, e.g. friends cat and bob give ids "catId,bobId" and status "1,1".
            ids += (ids.isEmpty() ? "" : ",") + friend.getString("objectId");
            status += (status.isEmpty() ? "" : ",") + "1";
        }
        // Written before the screen opens, so the first load already sees the friends.
        setFriends(user, ids, status);
        return openFriendsList(user);
    }

    @Test
    public void listShowsFriendsInStoredOrderAndPinsUsers() throws Exception {
        JSONObject bob = newUser("bob");
        JSONObject cat = newUser("cat");
        // Cat is stored before bob, and the list must keep that order rather than sort by name.
        MainActivity main = mainWithFriends(newUser("me"), cat, bob);
        assertEquals(List.of(cat.getString("username"), bob.getString("username")), names(main));
        // Loading the list must also pin the friend users in the local datastore, which this query
        // reads without the network.
        assertEquals(1, ParseUser.getQuery().fromLocalDatastore().whereEqualTo("username", bob.getString("username")).count());
    }

    @Test
    public void friendsAfterTheFirstHundredUsersShow() throws Exception {
        JSONObject me = newUser("me");
        List<String> others = new ArrayList<>();
        // Creating a hundred other users before bob puts him past the first hundred results, the
        // default size of one Parse query page.
        for (int i = 0; i < 100; i++) {
            others.add(rest("POST", "users", new JSONObject().put("username", unique("other")).put("password", "secret")).getString("objectId"));
        }
        JSONObject bob = newUser("bob");
        try {
            assertEquals(List.of(bob.getString("username")), names(mainWithFriends(me, bob)));
        } finally {
            for (String id : others) {
                rest("DELETE", "users/" + id, null);
            }
        }
    }

    @Test
    public void searchFiltersByName() throws Exception {
        JSONObject bob = newUser("bob");
        JSONObject cat = newUser("cat");
        MainActivity main = mainWithFriends(newUser("me"), bob, cat);
        SearchView search = (SearchView) main.getMenu().findItem(R.id.action_search).getActionView();
        // The first five characters upper-cased, e.g. "CAT3F" for a name starting "cat3f", so the
        // filter must ignore case.
        search.setQuery(cat.getString("username").substring(0, 5).toUpperCase(), false);
        assertEquals(List.of(cat.getString("username")), names(main));
        // Clearing the query must bring both friends back.
        search.setQuery("", false);
        assertEquals(2, names(main).size());
    }

    @Test
    public void refreshShowsFriendsAddedMeanwhile() throws Exception {
        JSONObject me = newUser("me");
        JSONObject bob = newUser("bob");
        MainActivity main = mainWithFriends(me, bob);
        JSONObject cat = newUser("cat");
        // Changes the row on the server behind the open screen, so only the refresh can show the
        // change.
        setFriends(me, bob.getString("objectId") + "," + cat.getString("objectId"), "1,1");
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        waitFor(() -> names(main).size() == 2);
        // The new friend appears second, following the stored order.
        assertEquals(cat.getString("username"), names(main).get(1));
    }

    @Test
    public void tappingFriendOpensConversation() throws Exception {
        JSONObject bob = newUser("bob");
        MainActivity main = mainWithFriends(newUser("me"), bob);
        list(main).performItemClick(null, 0, 0);
        // The conversation starts after the click has been handled, so the intent is awaited
        // rather than read at once.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(MessagingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bob.getString("objectId"), chat.getStringExtra("RECIPIENT_ID"));
        MessagingActivity messaging = Robolectric.buildActivity(MessagingActivity.class, chat).setup().get();
        // MessagingActivity's only view is its TextView, the first child of the content frame.
        TextView name = (TextView) ((ViewGroup) messaging.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> name.getText().toString().equals(bob.getString("username")));
    }

    /** Taps the block or delete icon of the row and confirms. */
    private static void confirmOnRow(MainActivity main, int row, int icon) {
        // Builds the row view from the adapter directly, so the click reaches the row's own
        // listeners.
        View item = list(main).getAdapter().getView(row, null, list(main));
        item.findViewById(icon).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Block and delete dialogs both confirm through the view with id deleteButton.
        dialog.findViewById(R.id.deleteButton).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void blockThenUnblock() throws Exception {
        JSONObject me = newUser("me");
        JSONObject bob = newUser("bob");
        MainActivity main = mainWithFriends(me, bob);
        String meId = me.getString("objectId");

        confirmOnRow(main, 0, R.id.block_user);
        // Blocking must set the user's status to "0" and put the user's id in the friend's
        // blockFriendsId.
        waitFor(() -> friendsRow(meId).getString("blockStatus").equals("0"));
        waitFor(() -> friendsRow(bob.getString("objectId")).getString("blockFriendsId").equals(meId));
        // The list reloads after the block and must still hold the friend, now with the
        // ic_action_block_r icon.
        waitFor(() -> list(main) != null && list(main).getAdapter() != null && list(main).getAdapter().getCount() == 1);
        ImageView icon = (ImageView) list(main).getAdapter().getView(0, null, list(main)).findViewById(R.id.block_user);
        assertEquals(R.drawable.ic_action_block_r, shadowOf(icon.getDrawable()).getCreatedFromResId());

        confirmOnRow(main, 0, R.id.block_user);
        waitFor(() -> friendsRow(meId).getString("blockStatus").equals("1"));
        // Unblocking must restore "1" and empty the friend's blockFriendsId.
        waitFor(() -> friendsRow(bob.getString("objectId")).getString("blockFriendsId").isEmpty());
    }

    private static int blockIcon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.block_user)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowsFollowTheirFriendWhenReusedOrFiltered() throws Exception {
        JSONObject me = newUser("me");
        JSONObject bob = newUser("bob");
        JSONObject cat = newUser("cat");
        // Bob is blocked (0) and cat is not (1).
        setFriends(me, bob.getString("objectId") + "," + cat.getString("objectId"), "0,1");
        MainActivity main = openFriendsList(me);
        // Row 0's view, showing bob as blocked, is recycled for row 1, which must switch to cat's
        // unblocked icon.
        View blocked = list(main).getAdapter().getView(0, null, list(main));
        assertEquals(R.drawable.ic_action_block, blockIcon(list(main).getAdapter().getView(1, blocked, list(main))));

        SearchView search = (SearchView) main.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery(cat.getString("username"), false);
        // With the filter leaving only cat, row 0 is cat and must show cat's icon.
        assertEquals(R.drawable.ic_action_block, blockIcon(list(main).getAdapter().getView(0, null, list(main))));
        confirmOnRow(main, 0, R.id.delete_user);
        // Deleting row 0 of the filtered list must remove cat, not bob, who is row 0 of the full
        // list.
        waitFor(() -> friendsRow(me.getString("objectId")).getString("friendsId").equals(bob.getString("objectId")));
    }

    @Test
    public void deleteRemovesBothWays() throws Exception {
        JSONObject me = newUser("me");
        JSONObject bob = newUser("bob");
        JSONObject cat = newUser("cat");
        // Bob lists me as a friend too, so the delete must also clear me from bob's row.
        setFriends(bob, me.getString("objectId"), "1");
        MainActivity main = mainWithFriends(me, bob, cat);

        confirmOnRow(main, 0, R.id.delete_user);
        waitFor(() -> friendsRow(me.getString("objectId")).getString("friendsId").equals(cat.getString("objectId")));
        // MyFriends saves the two fields one after the other.
        waitFor(() -> friendsRow(me.getString("objectId")).getString("blockStatus").equals("1"));
        // The friends_id preference must match the server list after the delete.
        assertEquals(cat.getString("objectId"), main.getSharedPreferences("pref", 0).getString("friends_id", null));
        // Clearing me from bob's row shows that the delete runs both ways.
        waitFor(() -> friendsRow(bob.getString("objectId")).getString("friendsId").isEmpty());
        waitFor(() -> names(main).equals(List.of(cat.getString("username"))));
    }

    /** Changes through one user's MyFriends reach that user's row only, with lists kept aligned. */
    @Test
    public void rowChangesStayWithTheirUserAndAligned() throws Exception {
        JSONObject me = newUser("me");
        JSONObject bob = newUser("bob");
        String meId = me.getString("objectId");
        setFriends(me, bob.getString("objectId"), "1");
        signIn(me);
        // Constructing MyFriends loads the user's row in the background; listFriends stays null
        // until it arrives.
        MyFriends mine = new MyFriends(meId);
        waitFor(() -> mine.listFriends != null);
        // Loading bob's row after mine makes it the last row loaded, and updates made through mine
        // must not touch it.
        MyFriends bobs = new MyFriends(bob.getString("objectId"));
        waitFor(() -> bobs.listFriends != null);

        // Blocking index 0 of my list must return true and write both rows, as the screen's block
        // does.
        assertTrue(mine.updateBlockStatus(0));
        waitFor(() -> friendsRow(meId).getString("blockStatus").equals("0"));
        waitFor(() -> friendsRow(bob.getString("objectId")).getString("blockFriendsId").equals(meId));

        mine.addFriendId("cat1");
        mine.addFriendId("dan2");
        // Each added id gets status "1", so bob's "0" plus two adds gives "0,1,1", and the two
        // lists stay the same length.
        waitFor(() -> friendsRow(meId).getString("friendsId").equals(bob.getString("objectId") + ",cat1,dan2"));
        waitFor(() -> friendsRow(meId).getString("blockStatus").equals("0,1,1"));
    }

    @Test
    public void noFriendsRowSwitchesToAddFriend() throws Exception {
        JSONObject me = newUser("me");
        // With the row gone, the friends section must switch to add-friend and show the no-friends
        // toast.
        rest("DELETE", "classes/MyFriends/" + friendsRow(me.getString("objectId")).getString("objectId"), null);
        MainActivity main = logInAndOpenMain(me).get();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AddFriendFrag);
        assertTrue(ShadowToast.showedToast("No friends, Please add your friend."));
    }

    @Test
    public void failedRequestShowsMessage() throws Exception {
        JSONObject me = newUser("me");
        MainActivity main = openFriendsList(me);
        // The session ends on the server, so the next request fails.
        JSONObject session = find("_Session", new JSONObject().put("user", new JSONObject().put("__type", "Pointer")
                .put("className", "_User").put("objectId", me.getString("objectId")))).getJSONObject(0);
        rest("DELETE", "classes/_Session/" + session.getString("objectId"), null);
        // Refresh sends a new query, and its failure must show the toast.
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        waitFor(() -> ShadowToast.showedToast("Server request is failed."));
    }
}
