/*
 * Drives the main screen's My Gallery list against the test backend. One test opens it before any
 * user is signed up and expects an empty list with a dialog. The other signs up, posts captions,
 * pulls to refresh, opens a snap and deletes it. The static helpers rows, list and pull are also
 * used by the share and social tests, which read the same android.R.id.list of the current
 * content. caption posts through the app's own client and waits for the response, so later list
 * loads include the new snap.
 */
package com.dalmevik.android.vampirediaries.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmevik.android.vampirediaries.AppTestRunner;
import com.dalmevik.android.vampirediaries.Backend;
import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.app.TVDApp;
import com.dalmevik.android.vampirediaries.screens.MainActivity;
import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.Response;
import com.ellaza.asyncrequest.ResponseListener;
import com.talbetec.android.core.model.GallerySnap;
import com.talbetec.android.core.model.SnappyCaption;
import com.talbetec.android.core.view.ImgView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class MyGalleryFragmentTest {

    @Rule
    public Backend backend = new Backend();

    /** The rows of a pull-to-refresh list, less its headers and footers. */
    public static int rows(ListView list) {
        // Headers and footers are counted by the adapter, so subtracting both leaves only the data
        // rows; for example, an adapter count of 4 with one header and one footer gives 2.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The rows of the list that the main screen shows. */
    public static int rows(MainActivity main) {
        return rows(list(main));
    }

    static ListView list(MainActivity main) {
        // Looks the list up inside whatever content Backend.content reports for the main screen,
        // so callers must look it up again after the content changes, as the delete test does with
        // after.
        return (ListView) Backend.content(main).getView().findViewById(android.R.id.list);
    }

    private static void caption(String top) throws InterruptedException {
        // A one-element array lets the anonymous listener write the flag that the waiting lambda
        // reads.
        boolean[] done = new boolean[1];
        TVDApp app = TVDApp.getInstance();
        app.createCaption(app.getSnappyContext().getOnAirEvent(), app.getSnappyContext().getServerTime(), top, "",
                "cw000", new ResponseListener<SnappyCaption>() {
                    @Override
                    public void onResponseReceive(ExecutionContext context, Response<SnappyCaption> response) {
                        // Only a response with a result counts as done; a failed response leaves
                        // the flag false, and the wait below keeps going.
                        done[0] = response.hasResult();
                    }
                });
        Backend.waitFor("the caption", () -> done[0]);
    }

    /** A finger's pull down from the top of a pull-to-refresh list. */
    static void pull(View view) {
        // The finger goes down at y 10, moves in steps of 20 from 30 up to 1190, and lifts at
        // 1200. That drag of about 1190 pixels is what the refresh test relies on to reload the
        // list.
        long time = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 1200; y += 20) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + y, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 500, android.view.MotionEvent.ACTION_UP, 100, 1200, 0));
    }

    @Test
    public void withoutAUserNameTheGalleryIsEmptyAndSaysSo() throws Exception {
        MainActivity main = Backend.launchMain().get();
        // Right menu item 1 is My Gallery, as the menu titles in MenusTest show.
        main.onRightMenuItemSelected(1, 1);
        ListView list = list(main);
        // No user name exists yet, so the list falls back to its image empty view, and the latest
        // dialog carries the no-captions message.
        assertTrue(list.getEmptyView() instanceof ImgView);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.myGalleryNoCaptionsMsg),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, rows(list));
    }

    @Test
    public void theUsersSnapsLoadInOrderOpenWithDeleteAndLeaveWhenDeleted() throws Exception {
        MainActivity main = Backend.launchMain().get();
        Backend.signUp("caroline");
        caption("first");
        main.onRightMenuItemSelected(1, 1);
        ListView list = list(main);
        // The first snap must be listed before the second caption is made, so that only the pull
        // below can bring the second one in.
        Backend.waitFor("the snaps", () -> rows(list) == 1);
        caption("second");
        pull(Backend.content(main).getView().findViewById(R.id.pull_to_refresh_listview));
        Backend.waitFor("the refreshed snaps", () -> rows(list) == 2);
        // newest first
        GallerySnap newest = (GallerySnap) list.getItemAtPosition(list.getHeaderViewsCount());
        GallerySnap older = (GallerySnap) list.getItemAtPosition(list.getHeaderViewsCount() + 1);
        assertTrue(newest.getId() > older.getId());
        assertEquals("Bad Moon Rising", newest.toString());

        // Tapping the last header, the row just above the data, must leave the gallery showing.
        Backend.tap(list, list.getHeaderViewsCount() - 1);
        assertTrue(Backend.content(main) instanceof MyGalleryFragment);
        // Clicking the first data row opens the share screen, and there the delete button is
        // visible for the user's own snap.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        assertTrue(Backend.content(main) instanceof ShareCaptionFragment);
        View delete = Backend.content(main).getView().findViewById(R.id.deleteBtn);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        Backend.content(main);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the delete brings the gallery back, and the list is looked up again to read
        // what it shows now.
        Backend.waitFor("the gallery", () -> Backend.content(main) instanceof MyGalleryFragment);
        ListView after = list(main);
        assertEquals(1, rows(after));
        // Only the older snap remains after the newest one is deleted.
        assertEquals(older.getId(), ((GallerySnap) after.getItemAtPosition(after.getHeaderViewsCount())).getId());
    }
}
