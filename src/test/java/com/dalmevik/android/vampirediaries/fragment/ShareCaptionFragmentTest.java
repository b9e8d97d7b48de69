/*
 * Checks the share screen, reached two ways: straight after finishing a caption in the editor, and
 * from the user's gallery. share taps Share, waits for the chooser the activity starts and unwraps
 * the send intent inside it. That intent carries the image written to the external cache as
 * caption.jpg, along with the share message. The backend's last snap counts shares, and a receiver
 * registered for ACTION_SNAP_DELETED records the id broadcast when the snap is deleted.
 */
package com.dalmevik.android.vampirediaries.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.ListView;

import com.dalmevik.android.vampirediaries.AppTestRunner;
import com.dalmevik.android.vampirediaries.Backend;
import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.screens.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class ShareCaptionFragmentTest {

    @Rule
    public Backend backend = new Backend();

    /** Taps Share and returns the chooser's intent once the image is downloaded and written. */
    static Intent share(MainActivity main) throws InterruptedException {
        Backend.content(main).getView().findViewById(R.id.shareBtn).performClick();
        Intent[] chooser = new Intent[1];
        // The assignment inside the condition keeps the started intent. getNextStartedActivity
        // removes the intent it returns, so each call sees only activities started after the
        // previous one.
        Backend.waitFor("the chooser", () -> (chooser[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the actual send intent in its EXTRA_INTENT.
        return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareSendsTheImageCaptionMoreGoesBackAndDeleteRemovesTheSnap() throws Exception {
        MainActivity main = Backend.launchMain().get();
        // openEditor leaves the editor showing; tapping Done then leads to the share screen, which
        // the next line waits for.
        EditCaptionFragment editor = EditCaptionFragmentTest.openEditor(main);
        editor.getView().findViewById(R.id.doneBtn).performClick();
        Backend.waitFor("the share screen", () -> Backend.content(main) instanceof ShareCaptionFragment);

        Intent send = share(main);
        assertEquals("image/*", send.getType());
        File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(main.getExternalCacheDir(), "caption.jpg"), image);
        assertTrue(image.length() > 0);
        assertEquals(main.getString(R.string.shareMessage1), send.getStringExtra(Intent.EXTRA_TEXT));
        // a snap opened right after its creation carries no id, so no share activity is posted
        assertEquals(0, backend.server.getSnaps().get(backend.server.getSnaps().size() - 1).shares);

        // captionMoreBtn returns to Caption Now.
        Backend.content(main).getView().findViewById(R.id.captionMoreBtn).performClick();
        assertTrue(Backend.content(main) instanceof CaptionNowFragment);

        // the user's gallery opens the snap with its id, and so with share activity and delete
        main.onRightMenuItemSelected(1, 1);
        ListView gallery = (ListView) Backend.content(main).getView().findViewById(android.R.id.list);
        Backend.waitFor("the gallery", () -> MyGalleryFragmentTest.rows(gallery) == 1);
        // The only snap sits right after the headers.
        gallery.performItemClick(null, gallery.getHeaderViewsCount(), 0);
        assertTrue(Backend.content(main) instanceof ShareCaptionFragment);
        share(main);
        // Opened from the gallery, the same share now makes the server's last snap record one
        // share.
        Backend.waitFor("the share activity", () -> backend.server.getSnaps().get(backend.server.getSnaps().size() - 1).shares == 1);

        List<Long> deleted = new ArrayList<>();
        // Collects the snap id of each deletion broadcast; an intent without the extra would add
        // 0.
        main.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deleted.add(intent.getLongExtra(ShareCaptionFragment.EXTRA_SNAP_ID, 0));
            }
        }, new IntentFilter(ShareCaptionFragment.ACTION_SNAP_DELETED));
        // Read before deleting, so the id and count can be compared once the server drops the
        // snap.
        long snapId = backend.server.getSnaps().get(backend.server.getSnaps().size() - 1).id;
        int snaps = backend.server.getSnaps().size();
        Backend.content(main).getView().findViewById(R.id.deleteBtn).performClick();
        Backend.content(main);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor("the snap deleted", () -> Backend.content(main) instanceof MyGalleryFragment);
        assertEquals(snaps - 1, backend.server.getSnaps().size());
        // The first broadcast carries the id of the snap just deleted.
        assertEquals(snapId, (long) deleted.get(0));
    }
}
