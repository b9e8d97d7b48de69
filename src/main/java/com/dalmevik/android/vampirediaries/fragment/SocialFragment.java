/*
 * Shows a pull-to-refresh list of social feed entries, optionally narrowed by a filter name and
 * tag taken from the fragment arguments. refresh builds the feed URL from a configured base, the
 * normalized filter parts and a rounded timestamp, then runs GetSocialFeedTask. The task's result
 * replaces the contents of the shared entry list in place, so the adapter created in onCreateView
 * sees the new data. The list outlives view recreation in the field and process recreation through
 * the saved bundle. An empty list starts a refresh on its own, and a failed load with no network
 * shows an alert.
 */
package com.dalmevik.android.vampirediaries.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.app.TVDApp;
import com.dalmevik.android.vampirediaries.app.TVDConfigKeys;
import com.dalmevik.android.vampirediaries.fragment.dialog.AlertDialogFragment;
import com.dalmevik.android.vampirediaries.model.SocialEntry;
import com.dalmevik.android.vampirediaries.model.SosialFilter;
import com.dalmevik.android.vampirediaries.util.GetSocialFeedTask;
import com.dalmevik.android.vampirediaries.view.adapter.SosialAdapter;
import com.talbetec.android.core.util.SnappyUtils;
import com.ellaza.asyncrequest.util.DebugUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SocialFragment extends BaseFragment {

    private static final String KEY_SOCIAL_LIST = "SOCIAL_LIST";
    private static final String KEY_FILTER_NAME = "FILTER_NAME";
    private static final String KEY_FILTER_TAG = "FILTER_TAG";

    /**
     * The same instance is handed to the adapter, so refresh changes it with clear and addAll
     * instead of assigning a new list.
     */
    private ArrayList<SocialEntry> mSocialEntryList;
    private SosialAdapter mSosialAdapter;
    private TextView mFilterTitleView;
    private PullToRefreshListView mPullRefreshListView;

    /**
     * Either argument may be null or empty; refresh then uses "all" for the missing part, and the
     * header shows only the parts present.
     */
    public static SocialFragment newInstance(String filterName, String filterTag) {
        SocialFragment fragment = new SocialFragment();
        Bundle args = new Bundle();
        args.putString(KEY_FILTER_NAME, filterName);
        args.putString(KEY_FILTER_TAG, filterTag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The field survives when only the view is recreated, so the bundle is read only when the
        // field is still null.
        if (mSocialEntryList == null) {
            if (savedInstanceState == null) {
                mSocialEntryList = new ArrayList<SocialEntry>(0);
            } else {
                mSocialEntryList = savedInstanceState.getParcelableArrayList(KEY_SOCIAL_LIST);
            }
        }
        View view = inflater.inflate(R.layout.fragment_social, container, false);

        mSosialAdapter = new SosialAdapter(getActivity(), mSocialEntryList);
        mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_to_refresh_listview);
        View headerView = inflater.inflate(R.layout.social_header, null);
        TextView socialTitle = (TextView) headerView.findViewById(R.id.socialTitle);
        socialTitle.setText(getString(R.string.socialTitle));
        mFilterTitleView = (TextView) headerView.findViewById(R.id.filterTitle);
        String filterTitle = getArguments().getString(KEY_FILTER_NAME);
        // The header shows the raw values, for example name "Cast" and tag "#Best Of" give "Cast
        // #Best Of"; only the URL uses filterComponent. A tag without a name is not shown.
        if (!TextUtils.isEmpty(filterTitle)) {
            String filterTag = getArguments().getString(KEY_FILTER_TAG);
            if (!TextUtils.isEmpty(filterTag)) {
                mFilterTitleView.setText(filterTitle + " " + filterTag);
            } else {
                mFilterTitleView.setText(filterTitle);
            }
        }
        ListView listView = mPullRefreshListView.getRefreshableView();
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setDivider(null);
        listView.setBackgroundDrawable(null);
        // The header is added before the adapter is set, which older ListView versions require.
        listView.addHeaderView(headerView);
        mPullRefreshListView.setAdapter(mSosialAdapter);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                refresh();
            }
        });

        // With nothing loaded, a refresh starts automatically. The 300 ms delay lets the list lay
        // out first. setRefreshing() only shows the indicator, so refresh() is called too.
        if (mSocialEntryList.isEmpty()) {
            mPullRefreshListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPullRefreshListView.setRefreshing();
                    refresh();
                }
            }, 300);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(KEY_SOCIAL_LIST, mSocialEntryList);
    }

    // Unix time in seconds from two minutes ago, rounded to a two-minute step
    private String twoMinutesAgo() {
        Date date = new Date();
        long ts = date.getTime() / 1000;
        // Example: ts = 1000 gives (1000 - 120) / 120 = 7.33, plus 0.5 floored to 7, times 120 =
        // 840, printed by "%f" as "840.000000". Locale.US keeps '.' as the decimal separator.
        return String.format(Locale.US, "%f", Math.floor((ts - 120) / 120.0 + 0.5) * 120);
    }

    /**
     * Example: "#Best Of" becomes "best-of": the leading '#' is dropped, spaces become dashes and
     * the text is lowercased.
     */
    private String filterComponent(String component) {
        String filter = component;
        if (filter.startsWith("#")) {
            filter = filter.substring(1);
        }
        return filter.replace(" ", "-").toLowerCase(Locale.US);
    }

    /**
     * The URL takes the form base + "name/tag/" + time, base + "name/all/" + time, or base +
     * "all/all/" + time. The base is used as it stands, so any separator must already be part of
     * it.
     */
    private void refresh() {
        StringBuilder feedUrl = new StringBuilder(TVDApp.getInstance().getSnappyContext()
                .getConfig().getProperty(TVDConfigKeys.SOCIAL_FEED_URL));
        String filterName = getArguments().getString(KEY_FILTER_NAME);
        if (!TextUtils.isEmpty(filterName)) {
            filterName = filterComponent(filterName);
            feedUrl.append(filterName);
            feedUrl.append('/');
            String filterTag = getArguments().getString(KEY_FILTER_TAG);
            if (!TextUtils.isEmpty(filterTag)) {
                filterTag = filterComponent(filterTag);
                feedUrl.append(filterTag);
                feedUrl.append('/');
            } else {
                feedUrl.append("all/");
            }
        } else {
            feedUrl.append("all/all/");
        }
        feedUrl.append(twoMinutesAgo());

        new GetSocialFeedTask() {
            @Override
            protected void onPostExecute(ArrayList<SocialEntry> socialEntryList) {
                // The task can finish after the fragment has left, so results are dropped unless
                // it is still active.
                if (isActive()) {
                    // A null result means the fetch failed; the old entries stay on screen, and an
                    // alert appears only when no network is available.
                    if (socialEntryList == null) {
                        if (!SnappyUtils.isNetworkAvailable(getActivity())) {
                            AlertDialogFragment.newInstance(R.string.msgNoInternet)
                                    .show(getFragmentManager(), "Alert");
                        }
                    } else {
                        mSocialEntryList.clear();
                        mSocialEntryList.addAll(socialEntryList);
                        mSosialAdapter.notifyDataSetChanged();
                    }
                    if (mSocialFilterList != null && getActivity() instanceof OnFilterListPrepareListener) {
                        ((OnFilterListPrepareListener) getActivity()).onFilterListPrepared(mSocialFilterList);
                    }
                    // Runs on success and on failure alike, so the pull indicator always stops.
                    mPullRefreshListView.onRefreshComplete();
                }
            }
        }.execute(feedUrl.toString());

        if (DebugUtils.DEBUG) {
            DebugUtils.debug(this, String.format("Feed url '%s'.", feedUrl.toString()));
        }
    }

    /**
     * Implemented by the host activity; the instanceof check skips hosts that do not implement it.
     */
    public interface OnFilterListPrepareListener {
        public void onFilterListPrepared(ArrayList<SosialFilter> filterList);
    }
}
