/*
 * Binds the editor activity's schedule list to a RecyclerView and edits items through a dialog
 * that reports saves and deletes back here. New and existing items take the same path. A new
 * EventSchedule enters the list only when the dialog saves it, so a new item that is never saved
 * leaves nothing behind in the program.
 */
package com.lorbefen.homegenieplus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbefen.homegenie.core.data.ProgramScript;
import com.lorbefen.homegenie.core.scheduler.EventSchedule;
import com.lorbefen.homegenieplus.ProgramEditorActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.ProgramScheduleRecyclerViewAdapter;
import com.lorbefen.homegenieplus.utility.SharedActionButtonHelper;

/**
 * "Schedule" page of the program editor: lists the program's schedule items (interval and module
 * events). A tap opens the item in ProgramScheduleEventDialogFragment, and the shared button adds
 * a new one. Items are edited in place in the program's own list.
 */
public class ProgramsEditorScheduleFragment extends Fragment {

    /**
     * Null until the view exists; refreshList checks it.
     */
    private ProgramScheduleRecyclerViewAdapter scheduleAdapter;

    public ProgramsEditorScheduleFragment() {
        // Required empty public constructor
    }

    private ProgramEditorActivity getEditorActivity() {
        return (ProgramEditorActivity) getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_programs_editor_schedule, container, false);

        ProgramScript program = getEditorActivity().getProgram();
        // The adapter shares the program's list, so the additions and removals below show on the
        // next refresh. The click position is ignored and only the item is passed on.
        scheduleAdapter = new ProgramScheduleRecyclerViewAdapter(program.getSchedules(), (position, eventSchedule) -> showScheduleItem(eventSchedule));
        RecyclerView scheduleList = view.findViewById(R.id.schedule_list);
        scheduleList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        scheduleList.setAdapter(scheduleAdapter);

        return view;
    }

    /**
     * Called when this page becomes current: the shared button adds a schedule item.
     */
    public void setActive() {
        if (getEditorActivity() != null) {
            SharedActionButtonHelper sharedActionButton = getEditorActivity().getSharedActionButton();
            sharedActionButton.changeSkin(R.drawable.ic_add_white_36dp, R.attr.colorAccent);
            // Each click creates a fresh item that is not yet in the program's list.
            sharedActionButton.setOnClickListener(v -> showScheduleItem(new EventSchedule()));
            sharedActionButton.showFloatingButton();
        }
    }

    /**
     * Items are changed directly in the program's list when the dialog saves them, so there is
     * nothing left to write here; the list is only redrawn.
     */
    public void updateProgram() {
        refreshList();
    }

    private void showScheduleItem(EventSchedule eventSchedule) {
        ProgramScheduleEventDialogFragment dialog = new ProgramScheduleEventDialogFragment();
        dialog.setData(eventSchedule, new ProgramScheduleEventDialogFragment.ProgramScheduleEventDialogListener() {
            @Override
            public void onScheduleSaved(EventSchedule scheduleItem) {
                ProgramScript program = getEditorActivity().getProgram();
                // contains tells a new item from an edited one. An edited item is already in the
                // list, so adding only when it is absent keeps a saved edit from creating a
                // duplicate row.
                if (!program.getSchedules().contains(scheduleItem)) {
                    program.getSchedules().add(scheduleItem);
                }
                refreshList();
            }

            @Override
            public void onScheduleDeleted(EventSchedule scheduleItem) {
                // Removing an item that is not in the list, such as a new one deleted before it
                // was saved, leaves the list unchanged.
                getEditorActivity().getProgram().getSchedules().remove(scheduleItem);
                refreshList();
            }
        });
        // Shown through the child fragment manager, so the dialog belongs to this page.
        dialog.show(getChildFragmentManager(), "scheduleEvent");
    }

    private void refreshList() {
        if (scheduleAdapter != null) {
            scheduleAdapter.notifyDataSetChanged();
        }
    }

}
