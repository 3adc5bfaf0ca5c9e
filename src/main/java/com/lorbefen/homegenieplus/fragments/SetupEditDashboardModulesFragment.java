/*
 * Lists the host activity's group modules in a vertical, draggable list whose adapter receives a
 * filter type, and uses the activity's shared action button to switch that list between mode 0 and
 * mode 2. onCreateView builds the list and cover views. onActivityCreated then reads the optional
 * "filter" argument and calls init, which needs those views and builds the adapter, the drag
 * helper and the banner text. Drag starts from the adapter come back through onStartDrag to the
 * ItemTouchHelper. The cover banner is shown only while no group module matches the filter.
 */
package com.lorbefen.homegenieplus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.paulburke.android.itemtouchhelperdemo.helper.OnStartDragListener;
import co.paulburke.android.itemtouchhelperdemo.helper.SimpleItemTouchHelperCallback;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.SetupEditDashboardActivity;
import com.lorbefen.homegenieplus.adapters.GroupModulesRecyclerViewAdapter;
import com.lorbefen.homegenieplus.utility.HomeGenieHelper;
import com.lorbefen.homegenieplus.utility.SharedActionButtonHelper;
import com.lorbefen.homegenieplus.utility.Util;

public class SetupEditDashboardModulesFragment extends Fragment implements OnStartDragListener
{

    private GroupModulesRecyclerViewAdapter modulesAdapter;
    private RecyclerView modulesRecyclerView;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Stays SHOW_ALL unless a "filter" argument is given. Every value other than SHOW_PROGRAMS
     * counts non-program modules and shows the modules banner text.
     */
    private GroupModulesRecyclerViewAdapter.FilterType filterType = GroupModulesRecyclerViewAdapter.FilterType.SHOW_ALL;

    /**
     * Created in init, so onStartDrag must not be reached before init has run.
     */
    private ItemTouchHelper recyclerViewItemTouchHelper;
    private TextView coverTitle, coverDescription;
    private View coverBanner;

    public SetupEditDashboardModulesFragment()
    {
    }

    private SetupEditDashboardActivity getEditGroupActivity()
    {
        return ((SetupEditDashboardActivity) getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Read before init, because init hands filterType to the adapter and picks the banner
        // strings from it. Reading it later would leave both on SHOW_ALL.
        if (getArguments() != null && getArguments().containsKey("filter"))
            filterType = (GroupModulesRecyclerViewAdapter.FilterType) getArguments().getSerializable("filter");

        // Runs here rather than in onCreate because it needs the views from onCreateView and the
        // activity's group.
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_setup_edit_dashboard_modules, container, false);

        coverBanner = view.findViewById(R.id.cover_banner);
        coverTitle = view.findViewById(R.id.cover_title);
        coverDescription = view.findViewById(R.id.cover_description);

        modulesRecyclerView = view.findViewById(R.id.modules_list);
        linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        modulesRecyclerView.setLayoutManager(linearLayoutManager);
        modulesRecyclerView.setItemAnimator(new DefaultItemAnimator());


        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Rechecks on every resume, so the banner follows any change to the group's modules made
        // while paused.
        checkSelectedItems();
    }

    private void init()
    {
        Group group = getEditGroupActivity().getGroup();
        // The fragment is passed as the OnStartDragListener, so drag requests from list rows reach
        // onStartDrag and then the touch helper.
        modulesAdapter = new GroupModulesRecyclerViewAdapter(group, filterType, this);
        modulesRecyclerView.setAdapter(modulesAdapter);

        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(modulesAdapter);
        recyclerViewItemTouchHelper = new ItemTouchHelper(callback);
        recyclerViewItemTouchHelper.attachToRecyclerView(modulesRecyclerView);

        if (filterType == GroupModulesRecyclerViewAdapter.FilterType.SHOW_PROGRAMS)
        {
            coverTitle.setText(getString(R.string.setup_edit_dashboard_modules_banner_programs_title));
            coverDescription.setText(getString(R.string.setup_edit_dashboard_modules_banner_programs_description));
        }
        else
        {
            coverTitle.setText(getString(R.string.setup_edit_dashboard_modules_banner_modules_title));
            coverDescription.setText(getString(R.string.setup_edit_dashboard_modules_banner_modules_description));
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder)
    {
        recyclerViewItemTouchHelper.startDrag(holder);
    }

    /**
     * Takes over the activity's shared button for this page by replacing its click listener. Skips
     * everything when the fragment has no activity.
     */
    public void setActive()
    {
        if (getEditGroupActivity() != null)
        {
            getEditGroupActivity().getSharedActionButton().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // toggles between view mode (0) and edit mode (2)
                    if (modulesAdapter.getListMode() == 0)
                    {
                        setListMode(2);
                    }
                    else
                    {
                        setListMode(0);
                    }
                }
            });
            // Reskins the button for the adapter's current mode, so the icon matches what the new
            // listener will do.
            animateFab();
            checkSelectedItems();
        }
    }

    /**
     * Counts only the modules the banner cares about. For example, a group of 3 modules with 1
     * runnable program gives 1 under SHOW_PROGRAMS and 2 under any other filter.
     */
    private int getItemsCount()
    {
        int count = 0;

        Group group = getEditGroupActivity().getGroup();
        for (Module dev : group.Modules)
        {
            if ((filterType == GroupModulesRecyclerViewAdapter.FilterType.SHOW_PROGRAMS && HomeGenieHelper.isRunnableProgram(dev)) ||
                    (filterType != GroupModulesRecyclerViewAdapter.FilterType.SHOW_PROGRAMS && !HomeGenieHelper.isRunnableProgram(dev)))
            {
                count++;
            }
        }

        return count;
    }

    /**
     * A count of zero fades the banner in; any other count fades it out.
     */
    private void checkSelectedItems()
    {
        int itemsCount = getItemsCount();
        if (itemsCount == 0)
            showCoverBanner();
        else
            hideCoverBanner();
    }

    private void showCoverBanner()
    {
        Util.fadeInView(coverBanner);
    }

    private void hideCoverBanner()
    {
        Util.fadeOutView(coverBanner);
    }

    /**
     * Mode 0 shows the edit pencil on the accent colour. Any other mode shows the check icon on
     * colorCheck.
     */
    private void animateFab()
    {
        SharedActionButtonHelper sharedActionButton = getEditGroupActivity().getSharedActionButton();
        if (modulesAdapter.getListMode() != 0)
        {
            sharedActionButton.changeSkin(R.drawable.ic_check_white_24dp, R.attr.colorCheck);
        }
        else
        {
            sharedActionButton.changeSkin(R.drawable.ic_mode_edit_black_36dp, R.attr.colorAccent);
        }
    }

    private void setListMode(int listMode)
    {
        // The old mode is taken before the adapter is changed, so a move out of mode 2 can be
        // detected below.
        int currentMode = modulesAdapter.getListMode();
        modulesAdapter.setListMode(listMode);
        if (listMode == 2)
        {
            hideCoverBanner();
            Group group = getEditGroupActivity().getGroup();
            // Guards get(0) against a group with no modules.
            if (group.Modules.size() > 0)
            {
                // The position is looked up in HomeGenieManager's full module list rather than in
                // the group's own list, and that row is scrolled to the top.
                int position = HomeGenieManager.getInstance().getModules().indexOf(group.Modules.get(0));
                linearLayoutManager.scrollToPositionWithOffset(position, 0);
            }
        }
        else if (currentMode == 2 && listMode == 0)
        {
            // Only a move from mode 2 back to mode 0 scrolls to the top and re-evaluates the
            // banner hidden on entering mode 2. Setting mode 0 when already in mode 0 does
            // neither.
            linearLayoutManager.scrollToPositionWithOffset(0, 0);
            checkSelectedItems();
        }
        // Runs on every mode change, so the button icon always follows the new mode.
        animateFab();
    }
}
