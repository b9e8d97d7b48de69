/*
 * Drives the caption editor after sign-up and selecting the newest Caption Now frame. One test
 * checks that the texts stay single-paragraph and bounded, that the font, colour and size buttons
 * cycle and apply to both texts, and that Done stores a snap on the backend and then opens the
 * share screen. The other checks the alerts for a refused save and for an unreachable backend,
 * after each of which the editor takes input again.
 */
package com.dalmevik.android.vampirediaries.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmevik.android.vampirediaries.AppTestRunner;
import com.dalmevik.android.vampirediaries.Backend;
import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.app.TVDApp;
import com.dalmevik.android.vampirediaries.screens.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.BackendServer;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditCaptionFragmentTest {

    @Rule
    public Backend backend = new Backend();

    /** Signs up and selects the newest frame of Caption Now, as a user does. */
    static EditCaptionFragment openEditor(MainActivity main) throws Exception {
        // A user must exist first, or selecting a frame opens the Username screen instead of the
        // editor.
        Backend.signUp("elena");
        main.gotoCaptionNow();
        Backend.content(main).getView().findViewById(R.id.selectBtn).performClick();
        return (EditCaptionFragment) Backend.content(main);
    }

    private static void click(EditCaptionFragment editor, int id) {
        editor.getView().findViewById(id).performClick();
    }

    @Test
    public void textsKeepOneParagraphStylesCycleAndDoneCreatesTheSnapThenOpensShare() throws Exception {
        MainActivity main = Backend.launchMain().get();
        EditCaptionFragment editor = openEditor(main);
        EditText top = (EditText) editor.getView().findViewById(R.id.topText);
        EditText bottom = (EditText) editor.getView().findViewById(R.id.bottomText);

        // The line break is dropped rather than kept, so the two words run together.
        top.setText("When the\nmoon");
        assertEquals("When themoon", top.getText().toString());
        // Forty copies of "blood moon " make 440 characters, typed one at a time; the field stops
        // accepting them at two lines, so fewer than 440 remain.
        String longText = new String(new char[40]).replace("\0", "blood moon ");
        for (char c : longText.toCharArray()) {
            bottom.getText().append(c);
        }
        assertEquals(2, bottom.getLineCount());
        assertTrue(bottom.getText().length() < longText.length());

        Typeface typeface = top.getTypeface();
        click(editor, R.id.fontBtn);
        assertNotEquals(typeface, top.getTypeface());
        assertEquals(top.getTypeface(), bottom.getTypeface());
        click(editor, R.id.colorBtn);
        assertEquals(0xffff0000, top.getCurrentTextColor());
        assertEquals(0xffff0000, bottom.getCurrentTextColor());
        // Size is read after the first click and three more clicks bring it back, so the length of
        // the size cycle divides three.
        click(editor, R.id.sizeBtn);
        float size = top.getTextSize();
        click(editor, R.id.sizeBtn);
        click(editor, R.id.sizeBtn);
        click(editor, R.id.sizeBtn);
        assertEquals(size, bottom.getTextSize(), 0.01);
        // Red follows the first colour click and three more clicks return to red, so colours also
        // cycle with a period that divides three.
        click(editor, R.id.colorBtn);
        click(editor, R.id.colorBtn);
        click(editor, R.id.colorBtn);
        assertEquals(0xffff0000, top.getCurrentTextColor());

        long captionTime = editor.getArguments().getLong("CAPTION_TIME");
        top.setText("When the \"moon\"");
        bottom.setText("rises");
        click(editor, R.id.doneBtn);
        Backend.waitFor("the share screen", () -> Backend.content(main) instanceof ShareCaptionFragment);

        // The newest snap the backend stored is the last one in its list.
        BackendServer.Snap snap = backend.server.getSnaps().get(backend.server.getSnaps().size() - 1);
        assertEquals("When the \"moon\"", snap.topText);
        assertEquals("rises", snap.text);
        assertEquals("cw111", snap.textProfile);
        assertEquals(103, snap.eventId);
        assertEquals(TVDApp.getInstance().getSnappyContext().getSnappyUser().getId(), snap.userId);
        // Compared in whole seconds, so a difference of milliseconds between caption time and
        // thumbpoint still passes.
        assertEquals(captionTime / 1000, snap.thumbpoint / 1000);

        // Back returns to the editor, and Cancel from there to Caption Now
        main.onBackPressed();
        click((EditCaptionFragment) Backend.content(main), R.id.cancelBtn);
        assertTrue(Backend.content(main) instanceof CaptionNowFragment);
    }

    @Test
    public void aRefusedOrUnreachableSaveShowsItsAlertAndGivesTheEditorBack() throws Exception {
        MainActivity main = Backend.launchMain().get();
        EditCaptionFragment editor = openEditor(main);
        View controls = editor.getView().findViewById(R.id.editFrame);

        // a restarted backend knows neither the token nor the user
        backend.server.stop();
        // The new server replaces the old one in the field, so the rule stops this one after the
        // test.
        backend.server = BackendServer.fromAppConfig();
        backend.server.start();
        click(editor, R.id.doneBtn);
        // The controls hide while the save is in flight, before any reply arrives.
        assertEquals(View.INVISIBLE, controls.getVisibility());
        Backend.waitFor("the alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.cantionNowCannotSaveMsg), message());
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertTrue(editor.getView().findViewById(R.id.topText).isEnabled());
        ShadowDialog.getLatestDialog().dismiss();

        backend.server.stop();
        click(editor, R.id.doneBtn);
        // The dismissed first alert is still the latest dialog, so waiting on isShowing alone
        // waits for a new alert.
        Backend.waitFor("the alert", () -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.msgNoInternet), message());
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertTrue(Backend.content(main) instanceof EditCaptionFragment);
    }

    /**
     * Reads the text of the latest dialog's standard message view.
     */
    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
