/*
 * Lists the dashboard groups held by HomeGenieManager in a reorderable RecyclerView, where each
 * one can be enabled, disabled, deleted or edited, and a new one created from the shared floating
 * button. onCreateView builds the RecyclerView, and onActivityCreated then calls init to create
 * the adapter, its callbacks and the drag helper, so init must run after the view exists. The
 * adapter works on the manager's own group list, so the callbacks change that list directly and
 * their positions are indexes into it. setActive, called by the hosting activity, binds the button
 * and sets its look from the adapter's list mode.
 */
package com.lorbefen.homegenieplus.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.paulburke.android.itemtouchhelperdemo.helper.OnStartDragListener;
import co.paulburke.android.itemtouchhelperdemo.helper.SimpleItemTouchHelperCallback;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.SetupDashboardsActivity;
import com.lorbefen.homegenieplus.SetupEditDashboardActivity;
import com.lorbefen.homegenieplus.adapters.SetupGroupRecyclerViewAdapter;
import com.lorbefen.homegenieplus.utility.SharedActionButtonHelper;
import com.lorbefen.homegenieplus.utility.Util;

public class SetupDashboardsFragment extends Fragment implements OnStartDragListener {

    private RecyclerView groupsRecyclerView;
    private SetupGroupRecyclerViewAdapter groupsAdapter;
    private ItemTouchHelper recyclerViewItemTouchHelper;

    /**
     * Any list mode other than 0 shows the check icon in the check colour; mode 0 shows the add
     * icon in the accent colour.
     */
    private void animateFab()
    {
        SharedActionButtonHelper fab = getSetupActivity().getSharedActionButton();
        if(groupsAdapter.getListMode() != 0)
            fab.changeSkin(R.drawable.ic_check_white_24dp, R.attr.colorCheck);
        else
            fab.changeSkin(R.drawable.ic_add_white_36dp, R.attr.colorAccent);
    }

    /**
     * Changes the adapter's mode and refreshes the button in the same step, so the icon always
     * matches the mode.
     */
    private void setListMode(int mode)
    {
        groupsAdapter.setListMode(mode);
        animateFab();
    }

    public SetupDashboardsActivity getSetupActivity() {
        return (SetupDashboardsActivity) getActivity();
    }

    public void init()
    {
        // The adapter receives the manager's group list itself, plus this fragment as its
        // drag-start listener.
        groupsAdapter = new SetupGroupRecyclerViewAdapter(HomeGenieManager.getInstance().getGroups(), this);
        groupsAdapter.setListener(new SetupGroupRecyclerViewAdapter.SetupGroupsListener() {

            @Override
            public void onGroupDelete(int groupPos) {
                // The group is read before the dialog so its name can be the title. On confirm,
                // the same position is removed from the manager's list.
                Group group = HomeGenieManager.getInstance().getGroups().get(groupPos);
                Util.showConfirmRequester(
                    getSetupActivity(),
                    group.Name,
                    getString(R.string.dashboards_popup_delete_dashboard_message),
                    new Util.ConfirmRequesterListener() {
                        @Override
                        public void onRequesterConfirm() {
                            HomeGenieManager.getInstance().getGroups().remove(groupPos);
                            // A full refresh is used because removing an item shifts every later
                            // position.
                            groupsAdapter.notifyDataSetChanged();
                            SharedActionButtonHelper fab = getSetupActivity().getSharedActionButton();
                            // The button is shown again after a removal, because scrolling may
                            // have hidden it.
                            if(fab != null) fab.showFloatingButton();
                        }

                        @Override
                        public void onRequesterCancel() {
                        }
                    }
                );
            }

            @Override
            public void onGroupDisable(int groupPos) {
                Group group = HomeGenieManager.getInstance().getGroups().get(groupPos);
                // Disabling and enabling only set the SETTINGS_ENABLED flag on the group and
                // redraw that single row.
                group.getSettings().set("SETTINGS_ENABLED", Boolean.FALSE);
                groupsAdapter.notifyItemChanged(groupPos);

            }

            @Override
            public void onGroupEdit(int groupPos) {
                Intent intent = new Intent(getActivity(), SetupEditDashboardActivity.class);
                // Editing passes the group's index. setActive starts the same activity with no
                // index to create a new dashboard.
                intent.putExtra("GROUP_INDEX", groupPos);
                startActivity(intent);
            }

            @Override
            public void onGroupEnable(int groupPos) {
                Group group = HomeGenieManager.getInstance().getGroups().get(groupPos);
                group.getSettings().set("SETTINGS_ENABLED", Boolean.TRUE);
                groupsAdapter.notifyItemChanged(groupPos);
            }
        });
        groupsRecyclerView.setAdapter(groupsAdapter);

        // The touch helper sends drag and swipe events to the adapter through the callback;
        // onStartDrag lets the adapter start a drag itself.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(groupsAdapter);
        recyclerViewItemTouchHelper = new ItemTouchHelper(callback);
        recyclerViewItemTouchHelper.attachToRecyclerView(groupsRecyclerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_dashboards, container, false);

        groupsRecyclerView = view.findViewById(R.id.recycler_view_groups);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        groupsRecyclerView.setLayoutManager(layoutManager);
        groupsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        groupsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy){
                super.onScrolled(recyclerView, dx, dy);
                SharedActionButtonHelper fab = getSetupActivity().getSharedActionButton();
                // Scrolling down hides the button and scrolling up shows it; a dy of 0 leaves it
                // as it is.
                if (dy > 0) {
                    fab.hideFloatingButton();
                } else if (dy < 0 ) {
                    fab.showFloatingButton();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // refresh adapter items
        groupsRecyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Called by the adapter through OnStartDragListener; the helper exists only after init has
        // run.
        recyclerViewItemTouchHelper.startDrag(viewHolder);
    }

    public void setActive() {

        // Skipped while the fragment is detached or before init has built the adapter, so the
        // button is bound only once the list exists.
        if(getSetupActivity() != null) {
            if (groupsAdapter != null) {

                groupsAdapter.notifyDataSetChanged();
                SharedActionButtonHelper fab = getSetupActivity().getSharedActionButton();
                fab.showFloatingButton();
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(getActivity(), SetupEditDashboardActivity.class);
                        startActivity(i);
                    }
                });

                // animate fab on
                animateFab();
            }
        }
    }
}
