/*
 * Drives the main screen's sliding menus. The action bar buttons open the left and right menus,
 * each item selects a screen, the chosen row is redrawn as active, and Back returns through the
 * screens. menuList finds the list inside a menu frame, titles reads its items, and rowsDrawnWith
 * finds the rows whose background colour matches a given drawable. The right button is hidden on
 * Home and Rehash and shown on Caption Now and Social.
 */
package com.dalmevik.android.vampirediaries.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ListView;

import com.dalmevik.android.vampirediaries.AppTestRunner;
import com.dalmevik.android.vampirediaries.Backend;
import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.fragment.CWGalleryFragment;
import com.dalmevik.android.vampirediaries.fragment.CaptionNowFragment;
import com.dalmevik.android.vampirediaries.fragment.HomeFragment;
import com.dalmevik.android.vampirediaries.fragment.MyGalleryFragment;
import com.dalmevik.android.vampirediaries.fragment.RehashFragment;
import com.dalmevik.android.vampirediaries.fragment.SocialFragment;
import com.dalmevik.android.vampirediaries.fragment.UsernameFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(AppTestRunner.class)
public class MenusTest {

    @Rule
    public Backend backend = new Backend();

    private static ListView menuList(MainActivity main, int frameId) {
        return (ListView) main.findViewById(frameId).findViewById(R.id.listView);
    }

    private static String[] titles(ListView list) {
        String[] result = new String[list.getCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) list.getItemAtPosition(i);
        }
        return result;
    }

    /** The rows drawn with the given background, as the list's adapter binds them now. */
    private static List<Integer> rowsDrawnWith(ListView list, int drawableId) {
        // Rows are told apart only by the solid colour of their GradientDrawable backgrounds, so
        // two drawables of the same colour would match each other's rows.
        int color = ((GradientDrawable) list.getContext().getDrawable(drawableId)).getColor().getDefaultColor();
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is bound afresh with no convert view, so the result reflects the selection
            // the adapter holds now.
            if (((GradientDrawable) list.getAdapter().getView(i, null, list).getBackground()).getColor().getDefaultColor() == color) {
                rows.add(i);
            }
        }
        return rows;
    }

    @Test
    public void actionBarButtonsOpenTheMenusWhoseItemsLeadToEachScreenAndBackReturnsHome() throws Exception {
        MainActivity main = Backend.launchMain().get();
        SlidingMenu menu = main.getSlidingMenu();
        View rightButton = main.findViewById(R.id.rightItem);
        // Home has no right menu, so its button starts invisible.
        assertEquals(View.INVISIBLE, rightButton.getVisibility());

        main.findViewById(R.id.leftItem).performClick();
        assertTrue(menu.isMenuShowing());
        ListView left = menuList(main, R.id.leftMenuFrame);
        assertArrayEquals(new String[] {"Main", "Caption Now", "Rehash", "Social"}, titles(left));

        // Choosing Caption Now marks row 1 active, draws rows 0, 2 and 3 with the plain
        // background, and closes the menu.
        Backend.tap(left, 1);
        assertEquals(Arrays.asList(1), rowsDrawnWith(left, R.drawable.left_menu_item_active));
        assertEquals(Arrays.asList(0, 2, 3), rowsDrawnWith(left, R.drawable.left_menu_item_bgr));
        assertFalse(menu.isMenuShowing());
        assertTrue(Backend.content(main) instanceof CaptionNowFragment);
        assertEquals(View.VISIBLE, rightButton.getVisibility());
        rightButton.performClick();
        // The right button opens the secondary menu rather than the left one.
        assertTrue(menu.isSecondaryMenuShowing());
        ListView right = menuList(main, R.id.rightMenuFrame);
        assertArrayEquals(new String[] {"Caption Now", "My Gallery", "CW Gallery", "Username"}, titles(right));
        // the episode is on air, so Caption Now's menu shows the live mark
        assertEquals(View.VISIBLE, main.findViewById(R.id.rightMenuFrame).findViewById(R.id.liveMark).getVisibility());

        Backend.tap(right, 1);
        assertEquals(Arrays.asList(1), rowsDrawnWith(right, R.drawable.right_menu_item_active));
        assertEquals(Arrays.asList(0, 2, 3), rowsDrawnWith(right, R.drawable.right_menu_item_bgr));
        assertFalse(menu.isMenuShowing());
        assertTrue(Backend.content(main) instanceof MyGalleryFragment);
        // Right item 2 shows CW Gallery and item 3 shows Username; Back then goes one step back to
        // CW Gallery.
        Backend.tap(right, 2);
        assertTrue(Backend.content(main) instanceof CWGalleryFragment);
        Backend.tap(right, 3);
        assertTrue(Backend.content(main) instanceof UsernameFragment);
        main.onBackPressed();
        assertTrue(Backend.content(main) instanceof CWGalleryFragment);

        Backend.tap(left, 2);
        assertTrue(Backend.content(main) instanceof RehashFragment);
        assertEquals(View.INVISIBLE, rightButton.getVisibility());
        // On Rehash the sliding menu switches to left-only mode and the right button hides.
        assertEquals(SlidingMenu.LEFT, menu.getMode());
        Backend.tap(left, 3);
        assertTrue(Backend.content(main) instanceof SocialFragment);
        assertEquals(View.VISIBLE, rightButton.getVisibility());

        // Back from Social returns to Home without going through the screens opened earlier.
        main.onBackPressed();
        assertTrue(Backend.content(main) instanceof HomeFragment);
    }
}
