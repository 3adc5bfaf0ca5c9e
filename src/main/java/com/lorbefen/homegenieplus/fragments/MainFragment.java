/*
 * Hosts the dashboards in a swipeable pager with tabs and tracks which dashboard is current.
 * Groups and modules come from the HomeGenie manager when the view is first built, and the tabs
 * live in the activity's layout. On pause the selected page's title is saved to the
 * pref_start_group preference, and on resume it is matched against group names to reopen the same
 * dashboard. Page scrolling hides MainActivity's bottom tools, scroll state changes refresh them,
 * and swiping follows the pref_swipe_enable preference.
 */
package com.lorbefen.homegenieplus.fragments;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.DashboardViewAdapter;
import com.lorbefen.homegenieplus.utility.CustomViewPager;
import com.google.android.material.tabs.TabLayout;

public class MainFragment extends Fragment {

    private CustomViewPager viewPager;
    private TabLayout tabLayout;
    private View rootView;
    private DashboardViewAdapter dashboardViewAdapter;
    boolean isDragging = false;
    /**
     * Holds -1 until a page is selected or restored; getCurrentDashboardFragment returns null
     * while it does.
     */
    private int currentDashboardIndex = -1;

    public DashboardViewFragment getCurrentDashboardFragment() {
        return currentDashboardIndex == -1 ? null : (DashboardViewFragment) dashboardViewAdapter.getItem(currentDashboardIndex);
    }

    public int getCurrentDashboardIndex() {
        return currentDashboardIndex;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Each page's adapter is told to redraw, then the current index is reapplied so the bottom
        // tools refresh.
        for (int i=0; i<dashboardViewAdapter.getCount(); i++) {
            DashboardViewFragment f = ((DashboardViewFragment)dashboardViewAdapter.getItem(i));
            if (f != null && f.getRecyclerAdapter() != null) f.getRecyclerAdapter().notifyDataSetChanged();
        }
        updateGroupView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Built only once; a later call returns the same root view without reading the dashboards
        // again.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_main_view, container, false);
            AppCompatActivity mainActivity = MainActivity.getInstance();

            // Create the adapter that will return a fragment for each section
            dashboardViewAdapter = new DashboardViewAdapter(getChildFragmentManager());
            dashboardViewAdapter.setData(HomeGenieManager.getInstance().getActiveDashboards(), HomeGenieManager.getInstance().getModules());

            // Set up the ViewPager with the sections adapter.
            viewPager = rootView.findViewById(R.id.pager);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {

                    MainActivity.getInstance().updateBottomTools();

                    // True only while the user is dragging a page; any other scroll state clears
                    // it.
                    isDragging = false;
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        isDragging = true;
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    MainActivity.getInstance().hideBottomTools();
                }

                @Override
                public void onPageSelected(int position) {
                    updateGroupView(position);
                }
            });
            viewPager.setAdapter(dashboardViewAdapter);
            // Keeps up to ten pages on either side alive, so their fragments and lists are not
            // destroyed while swiping.
            viewPager.setOffscreenPageLimit(10);
            viewPager.setDrawingCacheEnabled(true);
            viewPager.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            // Give the TabLayout the ViewPager
            tabLayout = mainActivity.findViewById(R.id.sliding_tabs);
            // The TabLayout is looked up in the activity, not in this fragment's view.
            tabLayout.setupWithViewPager(viewPager);

        }

        return rootView;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {

        super.onPause();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        // Saves the current page's title; onResume compares it with each group's Name.
        editor.putString("pref_start_group", dashboardViewAdapter.getPageTitle(viewPager.getCurrentItem()).toString());
        editor.apply();

    }

    @Override
    public void onResume() {

        super.onResume();

        // load start page (if available)

        int start = 0;
        // Example: with groups Living and Kitchen and Kitchen saved, start becomes 1. With nothing
        // saved the first page's title is used. With no match the page and the current index stay
        // unchanged.
        String startGroupName = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("pref_start_group", "");
        if (dashboardViewAdapter != null && dashboardViewAdapter.getGroups() != null) {
            if (startGroupName.isEmpty() && dashboardViewAdapter.getGroups().size() > 0)
                startGroupName = dashboardViewAdapter.getPageTitle(0).toString();
            for (Group g: dashboardViewAdapter.getGroups()) {
                if (startGroupName.equals(g.Name)) {
                    viewPager.setCurrentItem(start);
                    updateGroupView(start);
                    break;
                }
                start++;
            }
        }

        resetPagingEnabled();

    }

    public void resetPagingEnabled() {
        // Swiping is off unless the preference is set.
        setPagingEnabled(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("pref_swipe_enable", false));
    }

    public void setPagingEnabled(boolean enabled) {
        viewPager.setPagingEnabled(enabled);
    }

    /**
     * While locked is true, touches on each tab in the tab strip are consumed, blocking tab taps. Every
     * call replaces the listeners.
     */
    public void setPagingLocked(boolean locked) {
        // Takes the TabLayout's first child as the tab strip and sets one listener on each tab.
        // Calling again with false lets touches through again.
        ViewGroup viewGroup = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            viewGroup.getChildAt(i).setOnTouchListener((v, event) -> {
                return locked;
            });
        }
    }

    public void updateGroupView() {
        updateGroupView(currentDashboardIndex);
    }

    public void updateGroupView(int index) {
        currentDashboardIndex = index;

        // A value of -1 means no dashboard is selected, so the bottom tools are left alone.
        // MainActivity may also not exist yet.
        if (currentDashboardIndex == -1) return;

        if (MainActivity.getInstance() != null) MainActivity.getInstance().updateBottomTools();
    }

}
