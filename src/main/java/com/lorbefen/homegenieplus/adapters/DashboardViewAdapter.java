/*
 * Feeds a pager with one DashboardViewFragment per group. setData builds a fresh fragment list
 * from the groups. getCount and getPageTitle read the group list, and getItem returns the prebuilt
 * fragment at the same index. The two lists are rebuilt together, so setData has to run before the
 * pager asks for a page.
 */
package com.lorbefen.homegenieplus.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenieplus.fragments.DashboardViewFragment;

import java.util.ArrayList;

public class DashboardViewAdapter extends FragmentStatePagerAdapter
{
    /**
     * Starts empty, so getCount gives zero pages before setData is called.
     */
    ArrayList<Group> groups = new ArrayList<>();
    ArrayList<Module> modules = new ArrayList<>();

    /**
     * Holds one fragment per entry of groups, in the same order. It stays null until setData gets
     * a non-null group list.
     */
    ArrayList<DashboardViewFragment> fragments;

    public DashboardViewAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // A page whose fragment setData has replaced is built again from the new list.
        int position = fragments.indexOf(object);
        return position >= 0 ? position : POSITION_NONE;
    }

    public void setData(ArrayList<Group> aGroups, ArrayList<Module> aModules) {
        // A null argument keeps the current list, so groups and modules can be set separately.
        // notifyDataSetChanged still runs at the end either way.
        if (aModules != null) {
            modules = aModules;
        }
        if (aGroups != null) {
            groups = aGroups;

            fragments = new ArrayList<>();

            DashboardViewFragment dashboardViewFragment;
            for (int i = 0; i < aGroups.size(); i++) {
                dashboardViewFragment = new DashboardViewFragment();
                dashboardViewFragment.setData(aGroups.get(i));
                fragments.add(dashboardViewFragment);
            }
        }
        notifyDataSetChanged();
    }

    public ArrayList<Group> getGroups() {
        return groups;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position past the end of the list gets an empty title instead of an index error.
        return position < groups.size() ? groups.get(position).Name : "";
    }
}
