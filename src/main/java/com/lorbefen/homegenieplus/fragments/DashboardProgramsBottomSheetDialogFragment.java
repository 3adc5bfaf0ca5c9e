/*
 * Lists the program modules of one dashboard in an expanded bottom sheet. setGroup, which must be
 * called before the view is created, stores the group shown in the title and builds an adapter
 * filled from HomeGenieManager's dashboard at the given index. onCreateView attaches that adapter
 * to a vertical list, or dismisses at once when no group was set. onDestroyView detaches the
 * adapter before the view goes away.
 */
package com.lorbefen.homegenieplus.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.ProgramRecyclerViewAdapter;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

public class DashboardProgramsBottomSheetDialogFragment extends BottomSheetDialogFragment {

    private Group group;
    private RecyclerView programsRecyclerView;
    private ProgramRecyclerViewAdapter programsAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_dashboard_programs_bottom_sheet, container, false);

        // An empty layout is still returned, since a view is expected even when the sheet is
        // closing.
        if (this.group == null) {
            dismiss();
            return layout;
        }

        TextView dashboardName = layout.findViewById(R.id.dashboard_name);
        dashboardName.setText(this.group.Name);

        programsRecyclerView = layout.findViewById(R.id.dashboard_programs);
        // The adapter stays empty if no dashboard was found at the index passed to setGroup.
        programsRecyclerView.setAdapter(programsAdapter);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        llm.scrollToPositionWithOffset(0, 0);
        programsRecyclerView.setLayoutManager(llm);

        return layout;
    }

    @Override
    public void onDestroyView() {
        // Letting go of the adapter recycles the rows, so the programs stop observing them.
        if (programsRecyclerView != null) programsRecyclerView.setAdapter(null);
        // The adapter is detached before the superclass tears the view down.
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // When the sheet behavior is gotten from the dialog, the state can be changed
        Dialog dialog = getDialog();
        if (dialog != null) {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from((FrameLayout)dialog.findViewById(com.lorbefen.homegenieplus.R.id.design_bottom_sheet));
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * The title comes from the given group, but the program list comes from the dashboard looked
     * up by index, so the two are separate lookups that can describe different groups.
     */
    public void setGroup(Group group, int dashboardIndex) {
        this.group = group;
        this.programsAdapter = new ProgramRecyclerViewAdapter();

        HomeGenieManager dataManager = HomeGenieManager.getInstance();
        Group prgGroup = dataManager.getDashboard(dashboardIndex);
        if (prgGroup != null) {
            // Program modules are fetched once here; the list is not refreshed while the sheet is
            // open.
            ArrayList<Module> modulePrograms = dataManager.getGroupPrograms(prgGroup);
            programsAdapter.setData(modulePrograms, prgGroup);
        }
    }

    @Override
    public int getTheme() {
        return R.style.CustomBottomSheetDialog;
    }
}
