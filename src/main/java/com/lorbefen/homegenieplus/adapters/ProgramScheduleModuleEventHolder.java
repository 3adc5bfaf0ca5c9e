/*
 * Renders a module-event schedule as one row of the program schedule list, using the same generic
 * row layout as the interval holder. getInstance inflates the row, and the constructor caches its
 * title, icon, badge and no-selection views. setItem reads the ModuleEventInstance from the
 * schedule and fills the row. It uses default text when the title or description is empty, and it
 * shows either a selected-of-type module count or a no-selection message.
 */
package com.lorbefen.homegenieplus.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbefen.homegenie.core.scheduler.EventSchedule;
import com.lorbefen.homegenie.core.scheduler.ModuleEventInstance;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.holders.ModuleViewBaseHolder;
import com.lorbefen.homegenieplus.fragments.ProgramScheduleModuleEventFragment;
import com.lorbefen.homegenieplus.utility.Util;

import java.util.Locale;

public class ProgramScheduleModuleEventHolder extends ProgramScheduleEventHolder {

    private TextView itemTitle;
    private TextView moduleCount;
    private TextView textNoItemSelected;
    private ImageView itemIcon;

    private ModuleEventInstance moduleEvent;

    public ProgramScheduleModuleEventHolder(View itemView, ModuleViewBaseHolder.ModuleViewClickListener moduleViewClickListener) {
        super(itemView, moduleViewClickListener);

        itemIcon = itemView.findViewById(R.id.schedule_icon);
        itemTitle = itemView.findViewById(R.id.schedule_description);
        textNoItemSelected = itemView.findViewById(R.id.text_no_module_selected);
        moduleCount = itemView.findViewById(R.id.button_module_count);

    }

    /**
     * The adapter uses this for the module-event view type. The row is not attached to the parent
     * here; the RecyclerView adds it.
     */
    public static ProgramScheduleEventHolder getInstance(ViewGroup parent, ModuleViewBaseHolder.ModuleViewClickListener moduleViewClickListener) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_program_schedule_generic_event_list_item, parent, false);
        return new ProgramScheduleModuleEventHolder(view, moduleViewClickListener);
    }

    @Override
    public void setItem(int position, EventSchedule item) {

        // The fields are reassigned after the base bind, so the code below works on this item's
        // schedule and position.
        super.setItem(position, item);

        this.itemPosition = position;
        this.eventSchedule = item;
        // ModuleType and EventType from this payload drive both the generated summary and the
        // badge count.
        this.moduleEvent = item.getEvent(ModuleEventInstance.class);

        // An empty stored title shows the localized default title for module events instead.
        if (!eventSchedule.getItemTitle().isEmpty()) {
            itemTitle.setText(eventSchedule.getItemTitle());
        } else {
            itemTitle.setText(itemView.getContext().getString(R.string.programs_schedule_module_event_default_title));
        }

        itemIcon.setImageResource(Util.getThemedResourceId(itemView.getContext(), R.attr.imageFlashAuto));

        TextView textViewDescription = itemView.findViewById(R.id.text_schedule_description);
        // The user's own description is kept when present. Only an empty one is replaced by a
        // summary built from the module type and event type.
        if (eventSchedule.getItemDescription().isEmpty()) {
            String description = ProgramScheduleModuleEventFragment.getEventSummary(itemView.getContext(), eventSchedule, moduleEvent.ModuleType, moduleEvent.EventType);
            textViewDescription.setText(description);
        } else {
            textViewDescription.setText(eventSchedule.getItemDescription());
        }

        // An empty reference list shows the no-selection text and hides the badge. Both views are
        // set in each branch so that a reused row never keeps the last item's visibility.
        if (moduleEvent.getModuleReferenceList().size() == 0) {
            textNoItemSelected.setVisibility(View.VISIBLE);
            moduleCount.setVisibility(View.GONE);
        } else {
            textNoItemSelected.setVisibility(View.GONE);
            moduleCount.setVisibility(View.VISIBLE);
            // The badge reads "(selectedModuleCount/typeModuleCount)". For example, 3 of 4 modules of that
            // type gives "(3/4)". Locale.US keeps ASCII digits.
            int typeModuleCount = ProgramScheduleModuleEventFragment.getTypeModules(moduleEvent.ModuleType).size();
            int selectedModuleCount = moduleEvent.getModules().size();
            String modulesCountText = String.format(Locale.US,"(%d/%d)", selectedModuleCount, typeModuleCount);
            moduleCount.setText(modulesCountText);
        }
    }
}
