/*
 * Abstract base for rows of event schedules. It keeps the schedule and its position, and shows the
 * modules the schedule refers to in a container run by a ModuleListViewAdapter. setItem takes
 * those modules from the schedule's ModuleReferenceList event, or an empty list when there is
 * none, so a reused row drops the modules of its previous schedule. dispose releases the module
 * list adapter.
 */
package com.lorbefen.homegenieplus.adapters;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lorbefen.homegenie.core.scheduler.EventSchedule;
import com.lorbefen.homegenie.core.scheduler.ModuleReferenceList;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.holders.ModuleListViewAdapter;
import com.lorbefen.homegenieplus.adapters.holders.ModuleViewBaseHolder;

import java.util.ArrayList;

public abstract class ProgramScheduleEventHolder extends RecyclerView.ViewHolder
{
    protected EventSchedule eventSchedule;
    protected int itemPosition;
    private ModuleListViewAdapter moduleListViewAdapter;

    // Constructor --------------------------------------------------------------------------------

    public ProgramScheduleEventHolder(View view, final ModuleViewBaseHolder.ModuleViewClickListener clickListener)
    {
        super(view);
        LinearLayout modulesContainer = view.findViewById(R.id.container_selected_modules);
        // Made once per holder with an empty list; it draws into the container found here, and
        // module clicks go to the given listener.
        moduleListViewAdapter = new ModuleListViewAdapter(modulesContainer, new ArrayList<>(), clickListener);
    }

    // Public Interface ---------------------------------------------------------------------------

    public void setItem(int position, EventSchedule eventSchedule)
    {
        this.itemPosition = position;
        this.eventSchedule = eventSchedule;

        // Stays empty when the schedule has no ModuleReferenceList event, so refresh clears
        // modules shown by an earlier bind.
        ArrayList modules = new ArrayList<>();
        ModuleReferenceList moduleRefs = eventSchedule.getEvent(ModuleReferenceList.class);
        if (moduleRefs != null)
        {
            modules = moduleRefs.getModules();
        }
        moduleListViewAdapter.refresh(modules);
    }

    // Accessories --------------------------------------------------------------------------------

    public void dispose()
    {
        moduleListViewAdapter.dispose();
    }
}
