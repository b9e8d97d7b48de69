/*
 * Walks through setting a user name: the field's input rules, the suggestion offered for a taken
 * name, then a first and a second save. openUsername selects right menu item 3 and returns the
 * name field. save clicks the update button of whatever content is showing, so it only works while
 * the username screen is shown. Each saved name is checked both in the app and in the backend's
 * users map, keyed by the user's id.
 */
package com.dalmevik.android.vampirediaries.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class UsernameFragmentTest {

    @Rule
    public Backend backend = new Backend();

    private static EditText openUsername(MainActivity main) {
        main.onRightMenuItemSelected(1, 3);
        return (EditText) Backend.content(main).getView().findViewById(R.id.usernameEditTxt);
    }

    private static void save(MainActivity main) {
        Backend.content(main).getView().findViewById(R.id.updateBtn).performClick();
    }

    @Test
    public void theNameKeepsItsCharactersTakenNamesGetASuggestionAndTheSavedNameIsUsed() throws Exception {
        MainActivity main = Backend.launchMain().get();
        EditText field = openUsername(main);
        View update = Backend.content(main).getView().findViewById(R.id.updateBtn);
        // With an empty field the button is disabled, yet clicking it still shows a toast saying
        // the name cannot be empty.
        assertFalse(update.isEnabled());
        save(main);
        assertEquals(main.getString(R.string.usernameCannotBeEmpty), ShadowToast.getTextOfLatestToast());

        field.setText("el ena");
        // Text containing a space is rejected whole, leaving the field empty, and a toast names
        // the allowed characters.
        assertEquals("", field.getText().toString());
        assertEquals("Only alphanumeric, underscore and dash chars are allowed", ShadowToast.getTextOfLatestToast());
        field.setText("Mystic_Falls-2013-fan");
        // Allowed text is cut at 15 characters: "Mystic_Falls-2013-fan" becomes "Mystic_Falls-20",
        // and the button becomes enabled.
        assertEquals("Mystic_Falls-20", field.getText().toString());
        assertTrue(update.isEnabled());

        // a seeded fan of the backend holds this name
        field.setText("mysticfalls");
        save(main);
        // A ProgressDialog is itself an AlertDialog, so the wait looks for a showing AlertDialog
        // that is not a progress dialog, meaning the suggestion.
        Backend.waitFor("the suggestion", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        AlertDialog suggestion = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(String.format(main.getString(R.string.usernameSuggestion), "mysticfalls", "mysticfalls1"),
                ((TextView) suggestion.findViewById(android.R.id.message)).getText().toString());
        // Accepting the suggestion puts the suggested name into the field.
        suggestion.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.content(main);
        assertEquals("mysticfalls1", field.getText().toString());

        save(main);
        // A successful save leaves the username screen, which is what this wait detects.
        Backend.waitFor("the name saved", () -> !(Backend.content(main) instanceof UsernameFragment));
        assertEquals("mysticfalls1", TVDApp.getInstance().getUserName());
        long id = TVDApp.getInstance().getSnappyContext().getSnappyUser().getId();
        assertEquals("mysticfalls1", backend.server.getUsers().get(id));

        // a second save renames the same user
        field = openUsername(main);
        // Reopening the screen shows the name saved before.
        assertEquals("mysticfalls1", field.getText().toString());
        field.setText("stefan");
        save(main);
        Backend.waitFor("the name saved", () -> !(Backend.content(main) instanceof UsernameFragment));
        assertEquals("stefan", backend.server.getUsers().get(id));
        // The id is unchanged, so the second save renamed the existing user instead of creating
        // another.
        assertEquals(id, TVDApp.getInstance().getSnappyContext().getSnappyUser().getId());

        // Caption Now now goes straight to the editor
        main.gotoCaptionNow();
        Backend.content(main).getView().findViewById(R.id.selectBtn).performClick();
        assertTrue(Backend.content(main) instanceof EditCaptionFragment);
    }
}
