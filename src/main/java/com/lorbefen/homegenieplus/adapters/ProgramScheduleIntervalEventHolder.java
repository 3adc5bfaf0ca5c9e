/*
 * Renders an interval-trigger schedule as one row of the program schedule list. The static
 * getInstance inflates the shared generic event row layout and wraps it in this holder, whose
 * constructor looks up the title, icon, module-count badge and no-selection views once. Each bind
 * through setItem takes the IntervalEventInstance out of the schedule and fills those views. It
 * falls back to a default title and a generated summary when the schedule has none of its own, and
 * it switches between the count badge and the no-selection text.
 */
package com.lorbefen.homegenieplus.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbefen.homegenie.core.scheduler.EventSchedule;
import com.lorbefen.homegenie.core.scheduler.IntervalEventInstance;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.holders.ModuleViewBaseHolder;
import com.lorbefen.homegenieplus.fragments.ProgramScheduleIntervalEventFragment;
import com.lorbefen.homegenieplus.fragments.ProgramScheduleModuleEventFragment;
import com.lorbefen.homegenieplus.utility.Util;

import java.util.Locale;

public class ProgramScheduleIntervalEventHolder extends ProgramScheduleEventHolder {

    private TextView itemTitle;
    private TextView moduleCount;
    private TextView textNoItemSelected;
    private ImageView itemIcon;

    private IntervalEventInstance intervalEvent;

    public ProgramScheduleIntervalEventHolder(View itemView, ModuleViewBaseHolder.ModuleViewClickListener moduleViewClickListener) {
        super(itemView, moduleViewClickListener);
        itemIcon = itemView.findViewById(R.id.schedule_icon);
        itemTitle = itemView.findViewById(R.id.schedule_description);
        textNoItemSelected = itemView.findViewById(R.id.text_no_module_selected);
        moduleCount = itemView.findViewById(R.id.button_module_count);
    }

    /**
     * The adapter calls this for the interval view type. Inflating with attachToRoot false leaves
     * adding the row to the RecyclerView itself.
     */
    public static ProgramScheduleEventHolder getInstance(ViewGroup parent, ModuleViewBaseHolder.ModuleViewClickListener moduleViewClickListener) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_program_schedule_generic_event_list_item, parent, false);
        return new ProgramScheduleIntervalEventHolder(view, moduleViewClickListener);
    }

    @Override
    public void setItem(int position, EventSchedule item) {

        // itemPosition and eventSchedule are assigned right after the base call, so every read
        // below sees the item passed to this bind.
        super.setItem(position, item);

        this.itemPosition = position;
        this.eventSchedule = item;
        // The interval payload supplies ModuleType and Interval for the summary and ModuleType for
        // the badge count.
        this.intervalEvent = eventSchedule.getEvent(IntervalEventInstance.class);

        // A stored title that is empty falls back to the localized default title for interval
        // events.
        if (!eventSchedule.getItemTitle().isEmpty()) {
            itemTitle.setText(eventSchedule.getItemTitle());
        } else {
            itemTitle.setText(itemView.getContext().getString(R.string.program_schedule_interval_event_default_title));
        }

        itemIcon.setImageResource(Util.getThemedResourceId(itemView.getContext(), R.attr.imageRepeat));

        TextView textViewDescription = itemView.findViewById(R.id.text_schedule_description);
        // A description the user wrote always wins. Only an empty one is replaced by the summary
        // that the fragment builds from the module type and the interval.
        if (eventSchedule.getItemDescription().isEmpty()) {
            String eventSummary = ProgramScheduleIntervalEventFragment.getEventSummary(itemView.getContext(), eventSchedule, intervalEvent.ModuleType, intervalEvent.Interval);
            textViewDescription.setText(eventSummary);
        } else {
            textViewDescription.setText(eventSchedule.getItemDescription());
        }

        // With no module references the row shows the no-selection text and removes the badge.
        // GONE also frees the badge's space. Both branches set both views because a recycled row
        // may still carry the previous item's state.
        if (intervalEvent.getModuleReferenceList().size() == 0) {
            textNoItemSelected.setVisibility(View.VISIBLE);
            moduleCount.setVisibility(View.GONE);
        } else {
            textNoItemSelected.setVisibility(View.GONE);
            moduleCount.setVisibility(View.VISIBLE);
            // The badge reads "(selectedModuleCount/typeModuleCount)". For example, 2 of the 5 modules of
            // that type gives "(2/5)". Locale.US keeps ASCII digits whatever the device locale is.
            int typeModuleCount = ProgramScheduleModuleEventFragment.getTypeModules(intervalEvent.ModuleType).size();
            int selectedModuleCount = intervalEvent.getModules().size();
            String modulesCountText = String.format(Locale.US,"(%d/%d)", selectedModuleCount, typeModuleCount);
            moduleCount.setText(modulesCountText);
        }

    }
}
