/*
 * Runs the main screen: a sliding-menu activity with a left menu, an optional right (secondary)
 * menu and a content frame. Choosing a menu item swaps the fragment in the content frame. Left
 * selections rebuild or remove the right menu before replacing content. Right selections replace
 * content within the current left section. The social section's right menu is rebuilt from the
 * filter list that SocialFragment delivers. Lifecycle events are forwarded to the TVDApp
 * singleton, and the filter list and app state travel through the instance Bundle. If the app is
 * not prepared, the activity finishes and starts SplashActivity instead.
 */
package com.dalmevik.android.vampirediaries.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.app.TVDApp;
import com.dalmevik.android.vampirediaries.fragment.CWGalleryFragment;
import com.dalmevik.android.vampirediaries.fragment.CaptionNowFragment;
import com.dalmevik.android.vampirediaries.fragment.HomeFragment;
import com.dalmevik.android.vampirediaries.fragment.LeftSideMenuFragment;
import com.dalmevik.android.vampirediaries.fragment.MyGalleryFragment;
import com.dalmevik.android.vampirediaries.fragment.RehashFragment;
import com.dalmevik.android.vampirediaries.fragment.RightSideMenuFragment;
import com.dalmevik.android.vampirediaries.fragment.SocialFragment;
import com.dalmevik.android.vampirediaries.fragment.UsernameFragment;
import com.dalmevik.android.vampirediaries.fragment.dialog.AlertDialogFragment;
import com.dalmevik.android.vampirediaries.model.SosialFilter;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.talbetec.android.core.util.UIUtils;
import com.ellaza.asyncrequest.util.DebugUtils;

import java.util.ArrayList;

public class MainActivity extends SlidingFragmentActivity implements LeftSideMenuFragment.OnItemSelectedListener,
        RightSideMenuFragment.OnItemSelectedListener, SocialFragment.OnFilterListPrepareListener, DebugUtils.Debuggable, DialogInterface.OnClickListener {

    /**
     * Bundle key for the social filter list. It is written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_FILTER_LIST = "FILTER_LIST";

    private LeftSideMenuFragment mLeftSideMenuFragment;
    private RightSideMenuFragment mRightSideMenuFragment;

    private SlidingMenu mSlidingMenu;
    private Button mRightMenuIcon;

    /**
     * Set by onFilterListPrepared. Position 0 of the social right menu is "All", so menu position
     * n maps to element n-1 of this list.
     */
    private ArrayList<SosialFilter> mSocialFilterList;

    private String mTag;

    public MainActivity() {
        mTag = getClass().getSimpleName();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.MainScreenTheme);
        // Saved filters and app state are restored before the preparation check below.
        if (savedInstanceState != null) {
            mSocialFilterList = savedInstanceState.getParcelableArrayList(KEY_FILTER_LIST);
            TVDApp.getInstance().loadState(savedInstanceState);
        }
        // When not prepared, the activity closes and moves to the splash screen with a fade.
        // super.onCreate is still called, because Android throws if an activity skips it.
        if (!TVDApp.getInstance().isPrepared()) {
            finish();
            startActivity(new Intent(this, SplashActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            super.onCreate(savedInstanceState);
        } else {
            // The watchdog spans all of the setup and is finished at the end of this branch.
            DebugUtils.WatchDog watchDog = DebugUtils.createWatchDog(this, "onCreate");
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_main);

            mSlidingMenu = getSlidingMenu();
            prepareActionBar(this, getSupportActionBar());
            prepareSlidingMenu(mSlidingMenu);
            mRightMenuIcon = (Button) findViewById(R.id.rightItem);

            // set the LEFT menu behind content
            setBehindContentView(R.layout.menu_left_frame);

            // set the RIGHT menu as secondaryMenu
            getSlidingMenu().setSecondaryMenu(R.layout.menu_right_frame);

            // On a fresh start, Home content and a new left menu are installed. On re-creation the
            // FragmentManager brings its fragments back, so the left menu is looked up instead of
            // being created again.
            if (savedInstanceState == null) {
                // init right item button
                // NOTE: it should be shown if selected item will have right menu content
                mRightMenuIcon.setVisibility(View.INVISIBLE);
                // init content fragment
                FragmentManager fMgr = getSupportFragmentManager();
                FragmentTransaction t = fMgr.beginTransaction();
                t.replace(R.id.contentFrame, HomeFragment.newInstance());
                // init left menu fragment
                mLeftSideMenuFragment = LeftSideMenuFragment.newInstance();
                t.replace(R.id.leftMenuFrame, mLeftSideMenuFragment);

                t.commit();
            } else {
                mLeftSideMenuFragment = (LeftSideMenuFragment) getSupportFragmentManager().findFragmentById(
                        R.id.leftMenuFrame);
            }
            // Reattached on both paths, because each re-creation is a new activity instance.
            mLeftSideMenuFragment.setOnItemSelectListener(this);

            // init right menu fragment
            mRightSideMenuFragment = (RightSideMenuFragment) getSupportFragmentManager().findFragmentById(
                    R.id.rightMenuFrame);
            // A right menu exists here only if it was restored. LEFT_RIGHT mode and the icon are
            // turned on only when the menu has items.
            if (mRightSideMenuFragment != null) {
                mRightSideMenuFragment.setOnItemSelectListener(this);
                if (mRightSideMenuFragment.getMenuItems().length > 0) {
                    // show right menu
                    getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
                    mRightMenuIcon.setVisibility(View.VISIBLE);
                }
            }
            watchDog.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TVDApp.getInstance().onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        TVDApp.getInstance().onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        TVDApp.getInstance().onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList(KEY_FILTER_LIST, mSocialFilterList);
        TVDApp.getInstance().saveState(outState);
    }

    /**
     * Returns to left-only mode. The listener is detached before the fragment is removed.
     */
    private void removeRightMenu() {
        getSlidingMenu().setMode(SlidingMenu.LEFT);
        if (mRightSideMenuFragment != null) {
            mRightSideMenuFragment.setOnItemSelectListener(null);
            getSupportFragmentManager().beginTransaction().remove(mRightSideMenuFragment).commit();
        }
        mRightMenuIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Does not commit; the caller owns the transaction. The checkmark is preset only for the
     * social section.
     */
    private void setupRightMenu(FragmentTransaction t, int leftMenuIndex, int rightMenuIndex, String[] menuItems) {
        getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);

        mRightSideMenuFragment = RightSideMenuFragment.newInstance(leftMenuIndex, menuItems, rightMenuIndex);
        mRightSideMenuFragment.setOnItemSelectListener(this);
        if (leftMenuIndex == LeftSideMenuFragment.POSITION_SOCIAL) {
            mRightSideMenuFragment.setCheckmarkPos(rightMenuIndex);
        }
        t.replace(R.id.rightMenuFrame, mRightSideMenuFragment);
        mRightMenuIcon.setVisibility(View.VISIBLE);
    }

    /**
     * commitAllowingStateLoss lets this run after onSaveInstanceState without an
     * IllegalStateException. The cost is that this change may be missing from saved state.
     */
    private void setupRightMenu(int leftMenuIndex, int rightMenuIndex, String[] menuItems) {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        setupRightMenu(t, leftMenuIndex, rightMenuIndex, menuItems);
        t.commitAllowingStateLoss();
    }

    /**
     * Click button handler from view
     * @param view button
     */
    public void onItemClick(View view) {
        // Handles the two action-bar buttons. The on-air mark is refreshed before a menu opens,
        // and the keyboard is hidden.
        switch (view.getId()) {
            case R.id.leftItem:
                if (mLeftSideMenuFragment != null) {
                    mLeftSideMenuFragment.setupOnAirMark();
                }
                mSlidingMenu.showMenu();
                UIUtils.hideKeyboard(this, mSlidingMenu);
                break;

            case R.id.rightItem:
                if (mRightSideMenuFragment != null) {
                    mRightSideMenuFragment.setupOnAirMark();
                }
                mSlidingMenu.showSecondaryMenu();
                UIUtils.hideKeyboard(this, mSlidingMenu);
                break;
            default:
                break;
        }
    }

    /**
     * Only the pair CAPTION_NOW/CAPTION_NOW while off air is blocked. It shows the alert and
     * changes nothing. Example: parent CAPTION_NOW, item CAPTION_NOW, isOnAir false gives the
     * dialog; any other pair closes the menu and goes on.
     */
    @Override
    public void onRightMenuItemSelected(int parentSelectedIndex, int selectedIndex) {
        UIUtils.hideKeyboard(this, mSlidingMenu);
        boolean isOnAir = TVDApp.getInstance().isOnAir();

        if (isOnAir || parentSelectedIndex != LeftSideMenuFragment.POSITION_CAPTION_NOW
                || selectedIndex != RightSideMenuFragment.POSITION_CAPTION_NOW) {
            mSlidingMenu.showContent();
        } else {
            AlertDialogFragment.newInstance(R.string.cantionNowWaitMin, R.string.cantionNowOffAir, R.string.ok, R.string.viewGallery)
                    .setOnClickListener(this)
                    .show(getSupportFragmentManager(), "AlertDialogFragment");
            return;
        }
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so each new selection starts
        // from an empty back stack.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // HOME shares the CAPTION_NOW sub-items. An unknown sub-item throws; an unknown parent
        // returns with the transaction uncommitted.
        switch (parentSelectedIndex) {
            case LeftSideMenuFragment.POSITION_HOME:
            case LeftSideMenuFragment.POSITION_CAPTION_NOW:
                switch (selectedIndex) {
                    case RightSideMenuFragment.POSITION_CAPTION_NOW:
                        transaction.replace(R.id.contentFrame, CaptionNowFragment.newInstance(), CaptionNowFragment.class.getSimpleName());
                        break;
                    case RightSideMenuFragment.POSITION_MY_GALLERY:
                        transaction.replace(R.id.contentFrame, MyGalleryFragment.newInstance(), MyGalleryFragment.class.getSimpleName());
                        break;
                    case RightSideMenuFragment.POSITION_CW_GALLERY:
                        transaction.replace(R.id.contentFrame, CWGalleryFragment.newInstance(), CWGalleryFragment.class.getSimpleName());
                        break;
                    case RightSideMenuFragment.POSITION_USERNAME:
                        // Only the username screen is added to the back stack, so Back returns
                        // from it to the previous content.
                        transaction.replace(R.id.contentFrame, UsernameFragment.newInstance(), UsernameFragment.class.getSimpleName()).addToBackStack(null);
                        break;
                    default:
                        throw new IllegalStateException();
                }
                break;
            case LeftSideMenuFragment.POSITION_SOCIAL:
                // Position 0 ("All") passes null name and tag. Position n uses filter n-1, and its
                // tag is used only when its name is non-empty. Example: index 2 whose filter has
                // name "x" and an empty tag gives SocialFragment("x", null).
                mRightSideMenuFragment.setCheckmarkPos(selectedIndex);
                String fName = null, fTag = null;
                if (selectedIndex > 0) {
                    SosialFilter filter = mSocialFilterList.get(selectedIndex - 1);
                    if (!TextUtils.isEmpty(filter.getSosialName())) {
                        fName = filter.getSosialName();
                        if (!TextUtils.isEmpty(filter.getTagName())) {
                            fTag = filter.getTagName();
                        }
                    }
                }
                transaction.replace(R.id.contentFrame, SocialFragment.newInstance(fName, fTag), SocialFragment.class.getSimpleName());
                break;
            default:
                return;
        }
        transaction.commit();
    }

    /**
     * Applies the same off-air guard as the right menu, for the CAPTION_NOW section with sub-item
     * CAPTION_NOW.
     */
    @Override
    public void onLeftMenuItemSelected(int position, int[] subMenuItems, int subMenuPosition) {
        UIUtils.hideKeyboard(this, mSlidingMenu);
        boolean isOnAir = TVDApp.getInstance().isOnAir();

        if (position != LeftSideMenuFragment.POSITION_CAPTION_NOW
                || subMenuPosition != RightSideMenuFragment.POSITION_CAPTION_NOW || isOnAir) {
            mSlidingMenu.showContent();
        } else {
            AlertDialogFragment.newInstance(R.string.cantionNowWaitMin, R.string.cantionNowOffAir, R.string.ok, R.string.viewGallery)
                    .setOnClickListener(this)
                    .show(getSupportFragmentManager(), "AlertDialogFragment");
            return;
        }
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Sub-items arrive as string resource ids and are turned into titles. The right menu is
        // committed in its own transaction before the content transaction below.
        if (subMenuItems.length > 0) {
            Resources res = getResources();
            String[] menuTitles = new String[subMenuItems.length];
            for (int i = 0; i < menuTitles.length; i++) {
                menuTitles[i] = res.getString(subMenuItems[i]);
            }
            setupRightMenu(position, subMenuPosition, menuTitles);
        } else {
            removeRightMenu();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        switch (position) {
            case LeftSideMenuFragment.POSITION_HOME:
                transaction.replace(R.id.contentFrame, HomeFragment.newInstance(), HomeFragment.class.getSimpleName());
                break;
            case LeftSideMenuFragment.POSITION_CAPTION_NOW:

                // In this case the content transaction opened above is never committed.
                if (subMenuPosition > 0) {
                    // let the right menu switch to the selected sub item
                    mRightSideMenuFragment.setSelectedMenu(subMenuPosition);
                    return;
                }
                transaction.replace(R.id.contentFrame, CaptionNowFragment.newInstance(), CaptionNowFragment.class.getSimpleName());

                break;
            case LeftSideMenuFragment.POSITION_REHASH:
                transaction.replace(R.id.contentFrame, RehashFragment.newInstance(), RehashFragment.class.getSimpleName());
                break;
            case LeftSideMenuFragment.POSITION_SOCIAL:
                // Social
                transaction.replace(R.id.contentFrame, SocialFragment.newInstance(null, null), SocialFragment.class.getSimpleName());
                break;

            // Any position other than the four handled sections is treated as a programming error.
            default:
                throw new IllegalStateException();

        }

        transaction.commit();

    }

    @Override
    public void onBackPressed() {
        // At the root of the stack with non-Home content, Back selects Home through the left menu
        // instead of leaving. Otherwise the default pops the stack or finishes.
        FragmentManager fragmentManager = getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        Fragment curFragment = fragmentManager.findFragmentById(R.id.contentFrame);
        if (count == 0 && !(curFragment instanceof HomeFragment)) {
            mLeftSideMenuFragment.setSelectedMenu(LeftSideMenuFragment.POSITION_HOME);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Static so other screens can apply the same action bar. The custom layout takes the place of
     * the home/up controls.
     */
    public static void prepareActionBar(Context context, ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar);
        actionBar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ab_bg));
    }

    /**
     * Left-only by default. TOUCHMODE_MARGIN opens the menu only by dragging from the screen edge.
     */
    public static void prepareSlidingMenu(SlidingMenu slidingMenu) {
        // customize the SlidingMenu
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeDegree(0.35f);
    }

    /**
     * Always stores the list, but rebuilds the right menu only while social is selected. The items
     * are "All" plus one entry per filter: the name when the filter has no tag, otherwise the tag
     * indented by four spaces. Example: filters [A, A with tag t] give ["All", "A", "    t"].
     */
    @Override
    public void onFilterListPrepared(ArrayList<SosialFilter> filterList) {
        mSocialFilterList = filterList;
        if (mLeftSideMenuFragment.getSelectedPos() == LeftSideMenuFragment.POSITION_SOCIAL) {
            String[] menuItems;
            if (filterList == null) {
                menuItems = new String[] {getString(R.string.miAll)};
            } else {
                menuItems = new String[filterList.size() + 1];
                menuItems[0] = getString(R.string.miAll);
                for (int i = 0; i < filterList.size(); i++) {
                    SosialFilter item = filterList.get(i);
                    menuItems[i+1] = TextUtils.isEmpty(item.getTagName()) ? item.getSosialName() : String.format("    %s", item.getTagName());
                }
            }
            // Read from the current fragment before setupRightMenu replaces it, so the checkmark
            // survives the rebuild.
            int pos = mRightSideMenuFragment.getCheckmarkPos();
            setupRightMenu(mLeftSideMenuFragment.getSelectedPos(), pos, menuItems);
            mRightSideMenuFragment.setCheckmarkPos(pos);
        }
    }

    /**
     * Navigates by changing the left menu's selection instead of replacing content directly.
     */
    public void gotoCWGallery () {
        mLeftSideMenuFragment.setSelectedMenu(LeftSideMenuFragment.POSITION_CAPTION_NOW, RightSideMenuFragment.POSITION_CW_GALLERY);
    }

    public void gotoSocial() {
        mLeftSideMenuFragment.setSelectedMenu(LeftSideMenuFragment.POSITION_SOCIAL);
    }

    public void gotoCaptionNow() {
        mLeftSideMenuFragment.setSelectedMenu(LeftSideMenuFragment.POSITION_CAPTION_NOW);
    }

    public void gotoHome() {
        mLeftSideMenuFragment.setSelectedMenu(LeftSideMenuFragment.POSITION_HOME);
    }

    /**
     * The negative button of the off-air alert (viewGallery) opens the gallery. Other buttons do
     * nothing here.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            gotoCWGallery();
        }
    }

    @Override
    public String getDebugTag() {
        return mTag;
    }

    @Override
    public boolean isDebugEnabled() {
        return true;
    }
}
