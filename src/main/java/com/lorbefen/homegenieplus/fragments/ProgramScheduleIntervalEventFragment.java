/*
 * Edits a schedule entry that fires at a fixed interval for a chosen module type and a set of
 * checked modules, with a free description and tag. setScheduleItem supplies the stored event
 * (intervalEvent), while the widgets write into a separate working copy, newIntervalEvent, which
 * getEventInstance returns after copying the typed description and tag onto the schedule item.
 * updateEditMode runs from onResume and setEditMode. On its first call with a view it fills the
 * form from the stored event, and on every call it switches between the editable settings and a
 * one-line summary. Module clicks are applied to both event instances, so rows rebuilt on each
 * list refresh keep their checked state. setScheduleItem has to run before that first fill, since
 * later calls are not copied into the form.
 */
package com.lorbefen.homegenieplus.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.Slide;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.scheduler.EventSchedule;
import com.lorbefen.homegenie.core.scheduler.IntervalEventInstance;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.holders.ModuleCheckboxViewHolder;
import com.lorbefen.homegenieplus.adapters.holders.ModuleListViewAdapter;
import com.lorbefen.homegenieplus.adapters.holders.ModuleViewBaseHolder;
import com.lorbefen.homegenieplus.fragments.ProgramScheduleModuleEventFragment.ModuleEventDialogData;
import com.lorbefen.homegenieplus.utility.HomeGenieHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ProgramScheduleIntervalEventFragment extends Fragment implements ProgramScheduleEventDialogFragment.ProgramScheduleEventTypeOptions {

    private AppCompatEditText scheduleDescription;
    private AppCompatEditText scheduleTag;
    private Spinner checkFrequencySpinner;
    private Spinner moduleTypeSpinner;
    /**
     * Working copy edited by the widgets and returned by getEventInstance; it lives as long as the
     * fragment, not the view.
     */
    private IntervalEventInstance newIntervalEvent;
    /**
     * Event taken from the schedule item in setScheduleItem, or created by getIntervalEvent. It is
     * the source of the first form fill and of the checked state of module rows.
     */
    private IntervalEventInstance intervalEvent;
    private IntervalEventDialogData intervalEventDialogData;
    private ModuleEventDialogData moduleEventDialogData;
    private boolean isEditMode;
    private LinearLayout modulesContainer;
    private View settingsContainer;
    private EventSchedule scheduleItem;
    private View modulesLabel;
    private TextView eventDescription;
    /**
     * Typed description and tag, kept apart from the schedule item until getEventInstance writes
     * them onto it.
     */
    private String itemDescription;
    private String itemTag;
    private ModuleListViewAdapter moduleListAdapter;
    private TextView eventSummaryText;
    private View containerNoModulesWarning;

    /**
     * Maps each check-frequency key to its label. LinkedHashMap keeps insertion order, so a
     * spinner position equals the index of a key in that order.
     */
    public static class IntervalEventDialogData {
        LinkedHashMap<Integer, String> checkFrequencyList;

        public IntervalEventDialogData(Context context) {
            checkFrequencyList = new LinkedHashMap<>();
            checkFrequencyList.put(1, context.getString(R.string.program_schedule_interval_event_freq_every_minute));
            checkFrequencyList.put(2, context.getString(R.string.program_schedule_interval_event_freq_every_two_minutes));
            checkFrequencyList.put(3, context.getString(R.string.program_schedule_interval_event_freq_every_three_minutes));
            checkFrequencyList.put(4, context.getString(R.string.program_schedule_interval_event_freq_every_four_minutes));
            checkFrequencyList.put(5, context.getString(R.string.program_schedule_interval_event_freq_every_five_minutes));
            checkFrequencyList.put(6, context.getString(R.string.program_schedule_interval_event_freq_every_six_minutes));
            checkFrequencyList.put(10, context.getString(R.string.program_schedule_interval_event_freq_every_ten_minutes));
            checkFrequencyList.put(12, context.getString(R.string.program_schedule_interval_event_freq_every_twelve_minutes));
            checkFrequencyList.put(15, context.getString(R.string.program_schedule_interval_event_freq_every_fifteen_minutes));
            checkFrequencyList.put(20, context.getString(R.string.program_schedule_interval_event_freq_every_twenty_minutes));
            checkFrequencyList.put(30, context.getString(R.string.program_schedule_interval_event_freq_twice_an_hour));
            checkFrequencyList.put(60, context.getString(R.string.program_schedule_interval_event_freq_once_an_hour));
            checkFrequencyList.put(60 * 2, context.getString(R.string.program_schedule_interval_event_freq_every_two_hours));
            checkFrequencyList.put(60 * 3, context.getString(R.string.program_schedule_interval_event_freq_every_three_hours));
            checkFrequencyList.put(60 * 4, context.getString(R.string.program_schedule_interval_event_freq_every_four_hours));
            checkFrequencyList.put(60 * 6, context.getString(R.string.program_schedule_interval_event_freq_every_six_hours));
            checkFrequencyList.put(60 * 12, context.getString(R.string.program_schedule_interval_event_freq_twice_a_day));
            checkFrequencyList.put(60 * 24, context.getString(R.string.program_schedule_interval_event_freq_once_a_day));
        }

        public String[] getCheckFrequencyList() {
            // Labels in key order, giving the spinner's 18 entries.
            return checkFrequencyList.values().toArray(new String[]{});
        }

        public String getCheckFrequencyDescription(int frequency) {
            // Returns null for a value that is not one of the keys.
            return checkFrequencyList.get(frequency);
        }

        public int getCheckFrequencyValue(int position) {
            // Turns a spinner position into its key, e.g. position 6 gives 10 and position 17
            // gives 60 * 24 = 1440. A position outside 0 to 17 throws
            // ArrayIndexOutOfBoundsException.
            return checkFrequencyList.keySet().toArray(new Integer[]{})[position];
        }

        /**
         * Reverse of getCheckFrequencyValue, e.g. 15 gives position 8. A value not in the list,
         * such as 7, falls back to position 0 (key 1) instead of -1.
         */
        public int getCheckFrequencyIndex(int frequency) {
            ArrayList<Integer> keyList = new ArrayList<>();
            keyList.addAll(checkFrequencyList.keySet());
            if (keyList.contains(frequency)) {
                return keyList.indexOf(frequency);
            }
            return 0;
        }
    }

    private boolean isFormLoaded;

    /**
     * Lazily creates an empty event when setScheduleItem has not run, so module clicks and row
     * setup always get an instance.
     */
    private IntervalEventInstance getIntervalEvent() {
        if (intervalEvent == null) intervalEvent = new IntervalEventInstance();
        return intervalEvent;
    }

    /**
     * Filters the manager's full module list by the type at the spinner's current position. It
     * reads the spinner itself rather than newIntervalEvent.ModuleType.
     */
    private ArrayList<Module> getTypeModules() {
        String selectedModuleType = moduleEventDialogData.getModuleType(moduleTypeSpinner.getSelectedItemPosition());
        ArrayList<Module> typeModules = new ArrayList<>();
        for (Module m : HomeGenieManager.getInstance().getModules()) {
            // an empty module type selects all modules; light types match each other
            if (selectedModuleType == null || selectedModuleType.isEmpty() || m.DeviceType.equals(selectedModuleType) || HomeGenieHelper.isLightType(selectedModuleType) && HomeGenieHelper.isLightType(m.DeviceType)) {
                typeModules.add(m);
            }
        }
        return typeModules;
    }

    /**
     * Rebuilding the rows runs onItemViewCreated again for each row. The no-modules warning shows
     * only when the filter matches nothing.
     */
    private void refreshModuleList() {
        ArrayList<Module> typeModules = getTypeModules();
        moduleListAdapter.refresh(typeModules);
        if (typeModules.size() == 0) {
            containerNoModulesWarning.setVisibility(View.VISIBLE);
        } else {
            containerNoModulesWarning.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until both the view and newIntervalEvent exist, so a call made before
     * onCreateView is applied later by onResume.
     */
    private void updateEditMode() {

        ViewGroup fragmentContainer = (ViewGroup) getView();

        if (fragmentContainer != null && newIntervalEvent != null) {

            // The first call loads the interval, module type, description and tag from the
            // stored item; later calls (mode switches) keep the edited values.
            if (!isFormLoaded) {
                IntervalEventInstance changedEvent = getIntervalEvent();
                newIntervalEvent.Interval = changedEvent.Interval;
                newIntervalEvent.ModuleType = changedEvent.ModuleType;
                itemDescription = getScheduleItem().getItemDescription();
                itemTag = getScheduleItem().getTag();
                isFormLoaded = true;
            }

            // An interval that is not one of the keys shows the first entry.
            checkFrequencySpinner.setSelection(intervalEventDialogData.getCheckFrequencyIndex(newIntervalEvent.Interval));
            moduleTypeSpinner.setSelection(moduleEventDialogData.getModuleTypeIndex(newIntervalEvent.ModuleType));

            // Both setText calls fire the text watchers, which store the same text back into
            // itemDescription and itemTag.
            scheduleDescription.setText(itemDescription);
            scheduleTag.setText(itemTag);

            // View mode hides the settings and shows a summary built from the edited values. The
            // description line, though, comes from the schedule item, so typed text shows there
            // only after getEventInstance has stored it.
            if (!isEditMode) {
                // Ending any running transition first makes a quick second toggle start from the
                // settled layout of the previous one.
                TransitionManager.endTransitions(fragmentContainer);
                // In a 200 ms set, the settings slide at the top, the module list and its label
                // move to their new bounds, and the description and summary fade.
                TransitionManager.beginDelayedTransition(fragmentContainer, new TransitionSet().setDuration(200).addTransition(new Slide(Gravity.TOP)).addTarget(settingsContainer).addTransition(new ChangeBounds()).addTarget(modulesContainer).addTarget(modulesLabel).addTransition(new Fade()).addTarget(eventDescription).addTarget(eventSummaryText));
                settingsContainer.setVisibility(View.GONE);
                eventSummaryText.setText(getEventSummary(getContext(), scheduleItem, newIntervalEvent.ModuleType, newIntervalEvent.Interval));
                eventSummaryText.setVisibility(View.VISIBLE);
                String descriptionText = getScheduleItem().getItemDescription();
                if (descriptionText.isEmpty()) {
                    eventDescription.setVisibility(View.GONE);
                } else {
                    eventDescription.setText(descriptionText);
                    eventDescription.setVisibility(View.VISIBLE);
                }
            } else {
                TransitionManager.endTransitions(fragmentContainer);
                TransitionManager.beginDelayedTransition(fragmentContainer, new TransitionSet().setDuration(200).addTransition(new Slide(Gravity.TOP)).addTarget(settingsContainer).addTransition(new ChangeBounds()).addTarget(modulesContainer).addTarget(modulesLabel).addTransition(new Fade()).addTarget(eventDescription).addTarget(eventSummaryText));
                // Edit mode shows the settings and hides both read-only lines.
                settingsContainer.setVisibility(View.VISIBLE);
                eventSummaryText.setVisibility(View.GONE);
                eventDescription.setVisibility(View.GONE);
            }

            // Runs on every call because the type spinner may have changed since the last one.
            refreshModuleList();
        }
    }

    @Override
    public Serializable getEventInstance() {
        // Writes the typed tag and description onto the schedule item as a side effect. Only the
        // working copy is returned; it is not attached to the schedule item here.
        getScheduleItem().setTag(itemTag);
        getScheduleItem().setItemDescription(itemDescription);
        return newIntervalEvent;
    }

    public EventSchedule getScheduleItem() {
        // Created lazily so getEventInstance and updateEditMode also work when no item was set.
        if (scheduleItem == null) scheduleItem = new EventSchedule();
        return scheduleItem;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_programs_schedule_interval_event, container, false);

        settingsContainer = view.findViewById(R.id.container_settings);
        modulesContainer = view.findViewById(R.id.container_selected_modules);
        modulesLabel = view.findViewById(R.id.text_modules_label);
        eventDescription = view.findViewById(R.id.schedule_event_description);

        // Created only when null, so a recreated view keeps the edits made in the earlier one.
        if (newIntervalEvent == null) newIntervalEvent = new IntervalEventInstance();

        NumberPicker.Formatter formatter = value -> String.format("%02d", value);

        // Labels are read from string resources, so this needs the fragment's context.
        intervalEventDialogData = new IntervalEventDialogData(getContext());

        ArrayAdapter checkFrequencyAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, intervalEventDialogData.getCheckFrequencyList());
        checkFrequencySpinner = view.findViewById(R.id.spinner_check_frequency);
        checkFrequencySpinner.setAdapter(checkFrequencyAdapter);
        checkFrequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Stores the key for the chosen position, e.g. position 11 gives 60.
                newIntervalEvent.Interval = intervalEventDialogData.getCheckFrequencyValue(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        moduleTypeSpinner = view.findViewById(R.id.spinner_module_type);
        // The module-event form's data supplies the type list and the type lookups used here and
        // in getTypeModules.
        moduleEventDialogData = new ModuleEventDialogData(getContext());
        ArrayAdapter moduleTypesAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, moduleEventDialogData.getModulesType());
        moduleTypeSpinner.setAdapter(moduleTypesAdapter);

        moduleTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the working copy's type in step with the spinner and filters the rows
                // again.
                newIntervalEvent.ModuleType = moduleEventDialogData.getModuleType(position);
                refreshModuleList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        scheduleDescription = view.findViewById(R.id.text_description);
        scheduleDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editableText) {

                // the description is single line: a typed newline is removed and ends the editing
                for (int c = editableText.length(); c > 0; c = Math.min(c - 1, editableText.length())) {
                    // The loop update caps c at the current length, because the nested pass may
                    // have shortened the text below c - 1.
                    CharSequence ch = editableText.subSequence(c - 1, c);
                    if (ch.toString().equals("\n")) {
                        // replace() fires this watcher again. The nested pass removes the newlines
                        // before this one and stores the text; this pass goes on from the new end.
                        editableText.replace(c - 1, c, "");
                        // Runs the same editor action as the keyboard's done key.
                        scheduleDescription.onEditorAction(EditorInfo.IME_ACTION_DONE);
                    }
                }

                // Stored after the scan, so the saved description holds no newline.
                itemDescription = editableText.toString();
            }
        });


        scheduleTag = view.findViewById(R.id.text_tag);
        scheduleTag.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Taken in onTextChanged, which already sees the full new text.
                itemTag = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        eventSummaryText = view.findViewById(R.id.schedule_event_summary);

        containerNoModulesWarning = view.findViewById(R.id.container_warning_no_modules);

        moduleListAdapter = new ModuleListViewAdapter(modulesContainer, new ArrayList<Module>(), new ModuleViewBaseHolder.ModuleViewClickListener() {
            @Override
            public void onItemClick(ModuleViewBaseHolder holder) {
                // The cast requires the adapter to produce checkbox holders for these rows.
                ModuleCheckboxViewHolder checkboxHolder = ((ModuleCheckboxViewHolder) holder);
                Module m = holder.getModule();
                // Membership in the working copy decides the toggle. The same change goes to the
                // stored event so onItemViewCreated marks the row correctly after the next
                // refresh.
                if (newIntervalEvent.getModuleReference(m) != null) {
                    checkboxHolder.setChecked(false);
                    newIntervalEvent.removeModuleReference(m);
                    getIntervalEvent().removeModuleReference(m);
                } else {
                    checkboxHolder.setChecked(true);
                    newIntervalEvent.addModuleReference(m);
                    getIntervalEvent().addModuleReference(m);
                }
            }

            @Override
            public void onItemSettingsClick(ModuleViewBaseHolder holder) {

            }

            @Override
            public void onItemViewCreated(ModuleViewBaseHolder holder) {
                // A row's checked state follows the stored event, not the working copy.
                CheckBox moduleCheckbox = holder.getItemView().findViewById(R.id.checkbox);
                // Modules that are preselected are also added to newIntervalEvent (once, as rows are
                // created again on every list refresh), so they are returned even if they are
                // never clicked.
                if (getIntervalEvent().getModuleReference(holder.getModule()) != null) {
                    moduleCheckbox.setChecked(true);
                    if (newIntervalEvent.getModuleReference(holder.getModule()) == null)
                        newIntervalEvent.addModuleReference(holder.getModule());
                } else {
                    moduleCheckbox.setChecked(false);
                }
            }
        });
        moduleListAdapter.setViewType(1);
        // Starts from the working copy's own modules until the first refreshModuleList replaces
        // them with the modules of the selected type.
        moduleListAdapter.refresh(newIntervalEvent.getModules());

        return view;
    }

    /**
     * Builds "type label / frequency label" and appends " / " plus the tag when the schedule has a
     * non-empty tag, e.g. tag garden gives "type label / frequency label / garden". Being static,
     * it loads both label tables again from the context on each call.
     */
    public static String getEventSummary(Context context, EventSchedule schedule, String moduleType, int checkFrequency) {
        IntervalEventDialogData intervalEventDialogData = new IntervalEventDialogData(context);
        ModuleEventDialogData moduleEventDialogData = new ModuleEventDialogData(context);
        String summary = moduleEventDialogData.getModuleTypeDescription(moduleType) + " / " + intervalEventDialogData.getCheckFrequencyDescription(checkFrequency);
        if (schedule != null) {
            String tag = schedule.getTag();
            if (tag != null && !tag.isEmpty())
                summary += " / " + tag;

        }
        return summary;
    }

    @Override
    public void onDestroy() {
        // Releases the adapter created in onCreateView.
        moduleListAdapter.dispose();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Ends running transitions so none keeps animating a paused view.
        if (getView() != null)
            TransitionManager.endTransitions((ViewGroup) getView());
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view exists by now, so this is where the form gets filled first.
        updateEditMode();
    }

    @Override
    public void setEditMode(boolean isEditMode) {
        // Before the view exists this only records the mode, and onResume applies it.
        this.isEditMode = isEditMode;
        updateEditMode();
    }

    @Override
    public void setScheduleItem(EventSchedule scheduleItem) {
        this.scheduleItem = scheduleItem;
        // Only an item whose event type is IntervalEventInstance supplies its event; any other
        // item, or null, starts from an empty event.
        if (scheduleItem != null && scheduleItem.getType() == IntervalEventInstance.class) {
            intervalEvent = scheduleItem.getEvent(IntervalEventInstance.class);
        } else {
            intervalEvent = new IntervalEventInstance();
        }
        // Intervals below 1 are raised to 1, the smallest key of the frequency list, e.g. 0
        // becomes 1.
        if (intervalEvent.Interval < 1) {
            intervalEvent.Interval = 1;
        }
    }

    @Override
    public boolean hasEditMode() {
        return true;
    }

}
