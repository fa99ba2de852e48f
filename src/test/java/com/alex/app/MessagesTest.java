/*
 * Tests the messages screen. The list fills from the server a page at a time as the scroll view
 * reaches its end. Rows that are shown are marked read, and the badge follows the unread count.
 * Single and bulk deletes go through the server. A tap on a row opens the stop list, balance or
 * content its type names. The shared preference "notifications" holds the latest answer, and tests
 * clear it to tell when a new answer has arrived. MessageFragment.currentPage counts the pages
 * asked for and steps back when a page fails.
 */
package com.alex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alex.app.custom.ScrollViewEnd;
import com.alex.app.fragments.BalanceFragment;
import com.alex.app.fragments.MessageFragment;
import com.alex.app.fragments.StopListMainFragment;
import com.alex.app.utilities.UIUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J11: the messages, their paging, reading, deleting, and what a tap on each opens. */
public class MessagesTest extends AppTest {

    /**
     * Opens the fragment from its button and waits for the given row count, since the first page
     * arrives asynchronously.
     */
    private MessageFragment openMessages(MainActivity main, int rows) {
        main.findViewById(R.id.btnMessages).performClick();
        idle();
        MessageFragment messages = (MessageFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        waitUntil(rows + " messages", () -> list(messages).getAdapter().getItemCount() == rows);
        return messages;
    }

    private static RecyclerView list(Fragment messages) {
        return messages.getView().findViewById(R.id.recyclerView);
    }

    private static View row(Fragment messages, int position) {
        // Only laid-out rows have a view holder, so a null here means the position is not bound.
        return list(messages).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Scrolls the list to its very end, where the next page is asked for. */
    private static void scrollToEnd(Fragment messages) {
        ScrollViewEnd scroll = messages.getView().findViewById(R.id.scroll_view);
        // The bottom of the first child minus the visible height is the largest scroll offset,
        // where the end listener asks for the next page.
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom() - scroll.getHeight());
        idle();
    }

    @Test
    public void messagesArePagedMarkedReadAndDeleted() {
        launcherWithBadges();
        MainActivity main = logIn();
        // The first page holds five messages.
        MessageFragment messages = openMessages(main, 5);
        assertEquals(app.getString(R.string.new_stop_added), ((TextView) row(messages, 0).findViewById(R.id.txtStop)).getText().toString());
        assertEquals("T-1001-1", ((TextView) row(messages, 0).findViewById(R.id.txtNumber)).getText().toString());
        assertEquals("2 BLOK", ((TextView) row(messages, 0).findViewById(R.id.txtCC)).getText().toString());
        // N-8, N-7 and N-6 of the first page were unread: read now, 3 of the 6 unread are left.
        waitUntil("badge 3", () -> badgeWas(3));
        scrollToEnd(messages);
        // The second page adds three, eight rows in all, and reading them leaves none unread.
        waitUntil("page 2", () -> list(messages).getAdapter().getItemCount() == 8);
        waitUntil("badge 0", () -> badgeWas(0));

        // layout_action deletes the row, and the next one moves up to position 0.
        row(messages, 0).findViewById(R.id.layout_action).performClick();
        waitUntil("one deleted", () -> list(messages).getAdapter().getItemCount() == 7);
        assertEquals("Safety rules", ((TextView) row(messages, 0).findViewById(R.id.txtContentTitle)).getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // No server answers: the screen is not left blocked by the progress dialog.
        UIUtils.setSharedPreferencesString(app, "switched_url_key", "http://127.0.0.1:1/api/mobile/");
        messages.getView().findViewById(R.id.imgDeleteAll).performClick();
        idle();
        // Confirms the delete-all dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the error", () -> "0: connectionError".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The failed request leaves all seven rows in place.
        assertEquals(7, list(messages).getAdapter().getItemCount());
        UIUtils.setSharedPreferencesString(app, "switched_url_key", baseUrl());
        messages.getView().findViewById(R.id.imgDeleteAll).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("all deleted", () -> list(messages).getAdapter().getItemCount() == 0);
        // After deleting them all the badge reads zero.
        assertTrue(badgeWas(0));
        // The server kept none: opened again, the list stays empty.
        UIUtils.setSharedPreferencesString(app, "notifications", "");
        MessageFragment again = openMessages(main, 0);
        waitUntil("the answer", () -> UIUtils.getSharedPreferencesString(app, "notifications").equals("[]"));
        assertEquals(0, list(again).getAdapter().getItemCount());
    }

    @Test
    public void eachMessageOpensWhatItNames() throws Exception {
        // N-2 without live_id, and a last message of a type the app does not know.
        restartServer(seed -> {
            JSONArray all = seed.getJSONObject("drivers").getJSONObject(USER).getJSONArray("notifications");
            all.getJSONObject(6).remove("live_id");
            // Copies the entry at index 3 as a new last entry with id N-0 and type 9.
            all.put(new JSONObject(all.getJSONObject(3).toString()).put("id", "N-0").put("type", 9));
        });
        MainActivity main = logIn();
        MessageFragment messages = openMessages(main, 5);
        scrollToEnd(messages);
        waitUntil("page 2", () -> list(messages).getAdapter().getItemCount() == 9);
        // Rows N-8 .. N-0: types 8, 7, 6, 5, 4, 3, 2, 1, 9.
        String[] opens = {"stops T-1001-1", "content", "balance T-1001-1", null, null, "stops T-1001-1", null, "stops T-1001-2", null};
        for (int i = 0; i < opens.length; i++) {
            row(messages, i).findViewById(R.id.layoutMain).performClick();
            idle();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
            Intent started = shadowOf(main).getNextStartedActivity();
            // A fragment in the container is checked before a started activity, and the trip comes
            // from the fragment's arguments.
            String opened = shown instanceof StopListMainFragment ? "stops " + shown.getArguments().getString("tripNo")
                    : shown instanceof BalanceFragment ? "balance " + shown.getArguments().getString("tripNo")
                    : started != null ? "content" : null;
            assertEquals("row " + i, opens[i], opened);
            if (started != null) {
                assertEquals(ContentActivity.class.getName(), started.getComponent().getClassName());
                assertEquals("Safety rules", new JSONObject(started.getStringExtra("obj")).getString("title"));
            }
            if (shown instanceof StopListMainFragment) {
                // Opening a stop list also stores its trip as the current one.
                assertEquals(shown.getArguments().getString("tripNo"), UIUtils.getSharedPreferencesString(app, "tripNo"));
            }
            // Pops back to the list so each tap starts from the same screen. When nothing opened,
            // the list is still on top and there is nothing to pop.
            if (shown != messages) {
                main.getSupportFragmentManager().popBackStackImmediate();
                idle();
            }
        }
    }

    @Test
    public void anEmptyPageEndsPagingAndAFailedPageIsAskedAgain() {
        MainActivity main = logIn();
        MessageFragment messages = openMessages(main, 5);
        scrollToEnd(messages);
        waitUntil("page 2", () -> list(messages).getAdapter().getItemCount() == 8);
        // Clears the stored answer so the wait can see the third request come back.
        UIUtils.setSharedPreferencesString(app, "notifications", "");
        scrollToEnd(messages);
        waitUntil("page 3", () -> !UIUtils.getSharedPreferencesString(app, "notifications").isEmpty());
        // The counter rises by one per request, so it is 3 after the third.
        assertEquals(3, messages.currentPage);
        ((ScrollViewEnd) messages.getView().findViewById(R.id.scroll_view)).scrollTo(0, 0);
        scrollToEnd(messages);
        // After an empty page no more are asked for, so scrolling to the end again leaves the
        // counter at 3.
        assertEquals("no page after an empty one", 3, messages.currentPage);
        assertEquals(8, list(messages).getAdapter().getItemCount());

        // The server refuses (code 0): its message shows and the page number steps back.
        UIUtils.setSharedPreferencesString(app, "code", "0000");
        MessageFragment refused = openMessages(main, 0);
        waitUntil("the message", () -> "Invalid user number or code".equals(ShadowToast.getTextOfLatestToast()));
        // The refused first page steps the counter back to 0.
        assertEquals(0, refused.currentPage);
        // No server answers: the same.
        UIUtils.setSharedPreferencesString(app, "switched_url_key", "http://127.0.0.1:1/api/mobile/");
        MessageFragment failed = openMessages(main, 0);
        // A connection failure steps the counter back the same way and leaves the list empty.
        waitUntil("the error", () -> failed.currentPage == 0);
        assertEquals(0, list(failed).getAdapter().getItemCount());
    }
}
