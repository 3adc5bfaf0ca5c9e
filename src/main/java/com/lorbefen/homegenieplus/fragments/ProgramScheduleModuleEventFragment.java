/*
 * Edits one schedule entry whose event is a change on a module: the user picks a module type, an
 * event type, an optional parameter and value, a description, a tag and the modules to watch. The
 * host passes the schedule in through setScheduleItem. The stored event (moduleEvent) seeds an
 * edited copy (newModuleEvent), and the text watchers and spinner listeners write every change
 * into that copy. getEventInstance hands the copy back and writes the description and tag onto the
 * schedule item. updateEditMode switches between the editable form and a read-only summary, and it
 * does nothing until onCreateView has built the views. The nested ModuleEventDialogData maps type
 * keys to localized labels and spinner positions, and the static getTypeModules methods pick which
 * modules the list shows.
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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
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
import com.lorbefen.homegenie.core.scheduler.ModuleEventInstance;
import com.lorbefen.homegenie.core.utility.Util;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.holders.ModuleCheckboxViewHolder;
import com.lorbefen.homegenieplus.adapters.holders.ModuleListViewAdapter;
import com.lorbefen.homegenieplus.adapters.holders.ModuleViewBaseHolder;
import com.lorbefen.homegenieplus.utility.HomeGenieHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Acts as one event-type page of ProgramScheduleEventDialogFragment, through the
 * ProgramScheduleEventTypeOptions callbacks.
 */
public class ProgramScheduleModuleEventFragment
        extends Fragment
        implements ProgramScheduleEventDialogFragment.ProgramScheduleEventTypeOptions
{
    /**
     * Set through setEditMode; it chooses between the editable form and the summary view each time
     * updateEditMode runs.
     */
    private boolean isEditMode;
    private EventSchedule scheduleItem;
    /**
     * Description and tag text, kept here until getEventInstance copies them onto the schedule
     * item.
     */
    private String itemDescription;
    private String itemTag;
    private TextView eventDescription;
    /**
     * The event as stored on the schedule. Module checkbox toggles are also written here, because
     * onItemViewCreated reads it to decide which rows start checked.
     */
    private ModuleEventInstance moduleEvent;
    /**
     * The edited copy that getEventInstance returns. Every text field, spinner and checkbox writes
     * into it.
     */
    private ModuleEventInstance newModuleEvent;
    /**
     * Becomes true after the first updateEditMode call that has a view, so later mode switches
     * keep the user's edits and do not reload the stored values.
     */
    private boolean isFormLoaded;
    /**
     * Created in onCreateView and disposed in onDestroy.
     */
    private ModuleListViewAdapter moduleListAdapter;

    @Override
    public boolean hasEditMode()
    {
        return true;
    }

    @Override
    public void setEditMode(boolean isEditMode)
    {
        this.isEditMode = isEditMode;

        // If the view does not exist yet, this call has no effect, and onResume applies the mode
        // later.
        updateEditMode();
    }

    @Override
    public void setScheduleItem(EventSchedule item)
    {
        this.scheduleItem = item;
        // A schedule that holds another kind of event, or a new one, starts from an empty
        // ModuleEventInstance, so the form shows default choices.
        if (getScheduleItem().getType() == ModuleEventInstance.class) {
            this.moduleEvent = getScheduleItem().getEvent(ModuleEventInstance.class);
        } else {
            moduleEvent = new ModuleEventInstance();
        }
        // An existing edited copy is kept, so calling this again does not drop edits already made.
        if (newModuleEvent == null) {
            newModuleEvent = new ModuleEventInstance();
        }
    }

    public EventSchedule getScheduleItem()
    {
        // Created lazily, so callers never receive null from this getter.
        if (scheduleItem == null) {
            scheduleItem = new EventSchedule();
        }
        return scheduleItem;
    }

    private ModuleEventInstance getModuleEvent()
    {
        if (moduleEvent == null) {
            moduleEvent = new ModuleEventInstance();
        }
        return moduleEvent;
    }

    @Override
    public Serializable getEventInstance()
    {
        // Side effect: the buffered description and tag are written onto the schedule item before
        // the edited event is returned. The stored moduleEvent is not returned.
        getScheduleItem().setTag(itemTag);
        getScheduleItem().setItemDescription(itemDescription);
        return newModuleEvent;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View fragmentView = inflater.inflate(R.layout.fragment_programs_schedule_module_event,
                container,
                false);

        settingsContainer = fragmentView.findViewById(R.id.container_settings);
        modulesContainer = fragmentView.findViewById(R.id.container_selected_modules);
        modulesLabel = fragmentView.findViewById(R.id.text_modules_label);
        eventDescription = fragmentView.findViewById(R.id.schedule_event_description);
        // Covers the case where the view is built before setScheduleItem is ever called. The
        // watchers below write into this object, so it must exist first.
        if (newModuleEvent == null) {
            newModuleEvent = new ModuleEventInstance();
        }

        eventTypeSpinner = fragmentView.findViewById(R.id.spinner_event_type);
        moduleTypeSpinner = fragmentView.findViewById(R.id.spinner_module_type);
        eventParameter = fragmentView.findViewById(R.id.text_event_parameter);
        eventParameter.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Runs on each keystroke, and also when updateEditMode calls setText, which writes
                // the same value back.
                newModuleEvent.EventParameter = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        eventValue = fragmentView.findViewById(R.id.text_event_value);
        eventValue.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                newModuleEvent.EventValue = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        scheduleDescription = fragmentView.findViewById(R.id.text_description);
        scheduleDescription.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Strip newlines and forward each one as an editor action
                int len = s.length();
                int i = len;
                // Scans from the end so that deleting a character never shifts the positions still
                // to be visited. Each replace edits the Editable inside its own watcher, so this
                // callback can run again before the outer scan finishes and shorten the text; the
                // scan then goes on from the new end.
                while (i > 0) {
                    String currentChar = s.subSequence(i - 1, i).toString();
                    if (currentChar.equals("\n")) {
                        s.replace(i - 1, i, "");
                        // Runs the field's editor action as though the keyboard's Done key had
                        // been pressed, once for each newline removed.
                        scheduleDescription.onEditorAction(EditorInfo.IME_ACTION_DONE);
                    }
                    i = Math.min(i - 1, s.length());
                }

                // Holds the text with newlines removed. Only getEventInstance moves it onto the
                // schedule item.
                itemDescription = s.toString();
            }
        });
        scheduleTag = fragmentView.findViewById(R.id.text_tag);
        scheduleTag.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Only the buffer changes here; the schedule item gets the tag when
                // getEventInstance runs.
                itemTag = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        eventSummaryText = fragmentView.findViewById(R.id.schedule_event_summary);
        containerNoModulesWarning = fragmentView.findViewById(R.id.container_warning_no_modules);

        // Its label arrays and key lists share one order, so a spinner position maps straight to a
        // type key.
        moduleEventDialogData = new ModuleEventDialogData(getContext());

        ArrayAdapter<String> allModulesAdapter = new ArrayAdapter<>(fragmentView.getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                moduleEventDialogData.getModulesType());

        moduleTypeSpinner.setAdapter(allModulesAdapter);
        moduleTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView,
                                       View view,
                                       int i,
                                       long l)
            {
                // The module type is stored before rebuilding, because the event-type list and the
                // module filter both depend on it. For example, position 4 gives "Switch", and the
                // event spinner then offers the four switchable events.
                newModuleEvent.ModuleType = moduleEventDialogData.getModuleType(i);
                rebuildModuleList(newModuleEvent.ModuleType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        View containerCustomParameter = fragmentView.findViewById(R.id.container_event_parameter);
        // Hidden by default. The event-type listener shows it only when "Event.Other" is chosen.
        containerCustomParameter.setVisibility(View.GONE);

        eventTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView,
                                       View view,
                                       int i,
                                       long l)
            {
                // Turns the position into a key using the module type currently stored. This
                // depends on rebuildModuleList having filled the spinner for that same type. A
                // position outside the list gives "", which hides the custom parameter fields.
                newModuleEvent.EventType = moduleEventDialogData.getEventTypeValue(newModuleEvent.ModuleType, i);
                if (newModuleEvent.EventType.equals("Event.Other")) {
                    containerCustomParameter.setVisibility(View.VISIBLE);
                } else {
                    containerCustomParameter.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });

        // These appear only as autocomplete suggestions. Because the field is an
        // AutoCompleteTextView, any other parameter name can still be typed.
        String [] predefinedParameters = {
            "Status.Battery",
            "Status.ColorHsb",
            "Status.DoorLock",
            "Status.Level",
            "Sensor.Alarm",
            "Sensor.DoorWindow",
            "Sensor.Generic",
            "Sensor.Luminance",
            "Sensor.Humidity",
            "Sensor.MotionDetect",
            "Sensor.Temperature",
            "HomeGenie.SecurityArmed",
            "HomeGenie.SecurityTriggered"
        };
        ArrayAdapter<String> predefinedParametersAdapter = new ArrayAdapter<>(fragmentView.getContext(),
                android.R.layout.simple_dropdown_item_1line,
                predefinedParameters);
        eventParameter.setAdapter(predefinedParametersAdapter);

        moduleListAdapter = new ModuleListViewAdapter(
                modulesContainer,
                new ArrayList<com.lorbefen.homegenie.core.data.Module>(),
                new ModuleViewBaseHolder.ModuleViewClickListener()
                {
                    @Override
                    public void onItemSettingsClick(ModuleViewBaseHolder holder)
                    {
                        // Nothing to be done here for this context
                    }

                    @Override
                    public void onItemClick(ModuleViewBaseHolder holder)
                    {
                        // Holders given to this listener must be ModuleCheckboxViewHolder
                        // instances, or this cast throws ClassCastException.
                        ModuleCheckboxViewHolder checkboxHolder = (ModuleCheckboxViewHolder) holder;
                        Module module = holder.getModule();
                        // Whether the box turns on or off depends on newModuleEvent's references,
                        // not on the checkbox state. Both events are updated so a later list
                        // refresh, which recreates rows from getModuleEvent(), shows the same
                        // choice.
                        if (newModuleEvent.getModuleReference(module) != null) {
                            checkboxHolder.setChecked(false);
                            newModuleEvent.removeModuleReference(module);
                            getModuleEvent().removeModuleReference(module);

                        } else {
                            checkboxHolder.setChecked(true);
                            newModuleEvent.addModuleReference(module);
                            getModuleEvent().addModuleReference(module);
                        }
                    }

                    @Override
                    public void onItemViewCreated(ModuleViewBaseHolder holder)
                    {
                        View itemView = holder.getItemView();
                        CheckBox checkBox = itemView.findViewById(R.id.checkbox);
                        Module module = holder.getModule();
                        // A row starts checked when the stored event references its module. The
                        // edited copy is then given that reference too, unless it already has one,
                        // so no duplicate is added.
                        if (getModuleEvent().getModuleReference(module) != null) {
                            checkBox.setChecked(true);
                            // rows are created again on every list refresh
                            if (newModuleEvent.getModuleReference(module) == null) newModuleEvent.addModuleReference(module);
                        } else {
                            checkBox.setChecked(false);
                        }
                    }
                });
        moduleListAdapter.setViewType(1);
        // First fill of the list. updateEditMode replaces it with the filtered module list once
        // the fragment resumes.
        moduleListAdapter.refresh(newModuleEvent.getModules());

        return fragmentView;
    }

    @Override
    public void onDestroy()
    {
        // Releases the adapter built in onCreateView.
        moduleListAdapter.dispose();
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        if (getView() != null) {
            // Finishes any mode-switch animation still running, so the views are left in their
            // final state when the fragment pauses.
            TransitionManager.endTransitions((ViewGroup) getView());
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The first resume with a view is where isFormLoaded is still false, so this is where the
        // form is filled from the stored event.
        updateEditMode();
    }

    private void updateEditMode()
    {
        ViewGroup fragmentContainer = (ViewGroup) getView();
        // Needs both the inflated view and the edited copy, because every step below touches views
        // and newModuleEvent.
        if (fragmentContainer != null && newModuleEvent != null) {
            // The first call loads the edited copy from the stored values; later calls (mode
            // switches) keep the edited fields.
            if (!isFormLoaded) {
                ModuleEventInstance currentModuleEvent = getModuleEvent();
                newModuleEvent.ModuleType = currentModuleEvent.ModuleType;
                newModuleEvent.EventType = currentModuleEvent.EventType;
                newModuleEvent.EventParameter = currentModuleEvent.EventParameter;
                newModuleEvent.EventValue = currentModuleEvent.EventValue;
                itemDescription = getScheduleItem().getItemDescription();
                itemTag = getScheduleItem().getTag();
                isFormLoaded = true;
            }
            // Keys that are unknown fall back to index 0. For module types that is the empty "any"
            // entry.
            moduleTypeSpinner.setSelection(moduleEventDialogData.getModuleTypeIndex(newModuleEvent.ModuleType));
            eventTypeSpinner.setSelection(moduleEventDialogData.getEventTypeIndex(newModuleEvent.ModuleType, newModuleEvent.EventType));
            // Each setText fires the matching watcher, which writes the value straight back. A
            // null value shows as empty text, so the watcher then stores an empty string in place
            // of null.
            eventParameter.setText(newModuleEvent.EventParameter);
            eventValue.setText(newModuleEvent.EventValue);
            scheduleDescription.setText(itemDescription);
            scheduleTag.setText(itemTag);

            if (!isEditMode) {

                // In summary mode the list shows only modules that match both the type and the
                // event's parameters. No event-type adapter is rebuilt here, because the settings
                // panel is hidden.
                refreshModuleList(newModuleEvent);

                // Ends any transition still running before starting the next, so quick mode
                // switches do not leave two animations overlapping. The 200 ms set animates the
                // visibility changes made right after it.
                TransitionManager.endTransitions(fragmentContainer);
                TransitionManager.beginDelayedTransition(fragmentContainer, new TransitionSet().setDuration(200)
                        .addTransition(new Slide(Gravity.TOP)).addTarget(settingsContainer)
                        .addTransition(new ChangeBounds()).addTarget(modulesContainer).addTarget(modulesLabel)
                        .addTransition(new Fade()).addTarget(eventDescription).addTarget(eventSummaryText));
                settingsContainer.setVisibility(View.GONE);
                eventSummaryText.setText(getEventSummary(getContext(),
                        scheduleItem,
                        newModuleEvent.ModuleType,
                        newModuleEvent.EventType));
                eventSummaryText.setVisibility(View.VISIBLE);

                // This local hides the field of the same name and reads the description stored on
                // the schedule item. That value only changes when getEventInstance runs, not while
                // the user types.
                String itemDescription = scheduleItem.getItemDescription();
                if (itemDescription.isEmpty()) {
                    eventDescription.setVisibility(View.GONE);
                } else {
                    eventDescription.setText(itemDescription);
                    eventDescription.setVisibility(View.VISIBLE);
                }

            } else {

                TransitionManager.endTransitions(fragmentContainer);
                TransitionManager.beginDelayedTransition(fragmentContainer, new TransitionSet().setDuration(200)
                        .addTransition(new Slide(Gravity.TOP)).addTarget(settingsContainer)
                        .addTransition(new ChangeBounds()).addTarget(modulesContainer).addTarget(modulesLabel)
                        .addTransition(new Fade()).addTarget(eventDescription).addTarget(eventSummaryText));
                settingsContainer.setVisibility(View.VISIBLE);
                eventSummaryText.setVisibility(View.GONE);
                eventDescription.setVisibility(View.GONE);

                // Rebuilds the event-type spinner so its choices match the module type being
                // edited, then reselects the current event type and refreshes the module list.
                rebuildModuleList(newModuleEvent.ModuleType);
            }
        }
    }

    // Returns the descriptive summary text for given module and event
    public static String getEventSummary(@NonNull Context context,
                                         EventSchedule scheduleItem,
                                         String moduleType,
                                         String eventType)
    {
        // Builds its own lookup tables from the context, so it can be called without a fragment
        // instance.
        ModuleEventDialogData moduleEventDialogData = new ModuleEventDialogData(context);
        String summaryString = moduleEventDialogData.getModuleTypeDescription(moduleType) +
                " / " +
                moduleEventDialogData.getEventTypeDescription(moduleType, eventType);

        if (scheduleItem != null) {
            String tag = scheduleItem.getTag();
            // The tag is added only when it is non-empty. For example, "Light", "Event.Switch.On"
            // and tag "porch" give the Light label, " / ", the switched-on label, then " / porch".
            if (tag != null && !tag.isEmpty()) {
                summaryString += " / " + tag;
            }
        }
        return summaryString;
    }

    private void refreshModuleList(String moduleType)
    {
        // Filters by module type alone, with no event-parameter check.
        ArrayList<Module> modules = getTypeModules(moduleType);
        moduleListAdapter.refresh(modules);
        if (modules.size() == 0) {
            // Shows the no-modules warning when the filtered list is empty, and hides it
            // otherwise.
            containerNoModulesWarning.setVisibility(View.VISIBLE);
        } else {
            containerNoModulesWarning.setVisibility(View.GONE);
        }
    }

    private void refreshModuleList(ModuleEventInstance moduleEvent)
    {
        // Filters by module type and by the event's parameters.
        ArrayList<Module> modules = getTypeModules(moduleEvent);
        moduleListAdapter.refresh(modules);
        if (modules.size() == 0) {
            containerNoModulesWarning.setVisibility(View.VISIBLE);
        } else {
            containerNoModulesWarning.setVisibility(View.GONE);
        }
    }

    private void rebuildModuleList(String moduleType)
    {
        ArrayAdapter<String> eventTypeAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                moduleEventDialogData.getEventTypesForModule(moduleType));
        // A new adapter replaces the old one each time, so the event list always belongs to the
        // given module type.
        eventTypeSpinner.setAdapter(eventTypeAdapter);
        if (newModuleEvent != null) {
            // If the current event type is not offered for this module type, the index falls back
            // to 0.
            eventTypeSpinner.setSelection(moduleEventDialogData.getEventTypeIndex(moduleType, newModuleEvent.EventType));
            refreshModuleList(newModuleEvent);
        } else {
            // Fallback with no edited copy: filter by the module type under the spinner's current
            // position.
            refreshModuleList(moduleEventDialogData.getModuleType(moduleTypeSpinner.getSelectedItemPosition()));
        }
    }

    // Auxiliary class for program scheduler helper functions
    public static class ModuleEventDialogData
    {
        /**
         * Kept so that getEventTypesListForModule can build localized labels for the default case.
         */
        private Context context;

        /**
         * Keys are device type names that getTypeModules compares with Module.DeviceType, and
         * values are display labels. LinkedHashMap keeps insertion order, which defines the
         * spinner positions.
         */
        LinkedHashMap<String, String> modulesType;
        LinkedHashMap<String, String> switchableEventsType;
        LinkedHashMap<String, String> dimmableEventsType;
        LinkedHashMap<String, String> genericSensorEventsType;
        LinkedHashMap<String, String> openCloseEventsType;

        public ModuleEventDialogData(@NonNull Context context)
        {
            this.context = context;

            modulesType = new LinkedHashMap<>();
            // The empty key is the "any" choice. getTypeModules treats an empty type as matching
            // every module.
            modulesType.put("", context.getString(R.string.programs_schedule_type_any));
            modulesType.put("Light", context.getString(R.string.programs_schedule_module_type_light));
            modulesType.put("Dimmer", context.getString(R.string.programs_schedule_module_type_dimmer));
            modulesType.put("Color", context.getString(R.string.programs_schedule_module_type_color));
            modulesType.put("Switch", context.getString(R.string.programs_schedule_module_type_switch));
            modulesType.put("Sensor", context.getString(R.string.programs_schedule_module_type_sensor));
            modulesType.put("DoorWindow", context.getString(R.string.programs_schedule_module_type_door_window));
            modulesType.put("DoorLock", context.getString(R.string.programs_schedule_module_type_door_lock));
            modulesType.put("Shutter", context.getString(R.string.programs_schedule_module_type_shutter));
            modulesType.put("Siren", context.getString(R.string.programs_schedule_module_type_siren));
            modulesType.put("Thermostat", context.getString(R.string.programs_schedule_module_type_thermostat));
            modulesType.put("MediaReceiver", context.getString(R.string.programs_schedule_module_type_receiver));
            modulesType.put("MediaTransmitter", context.getString(R.string.programs_schedule_module_type_transmitter));

            // Switchable Device Type
            switchableEventsType = new LinkedHashMap<>();
            switchableEventsType.put("Event.Any", context.getString(R.string.programs_schedule_type_any));
            switchableEventsType.put("Event.Switch.On", context.getString(R.string.programs_schedule_event_switched_on));
            switchableEventsType.put("Event.Switch.Off", context.getString(R.string.programs_schedule_event_switched_off));
            switchableEventsType.put("Event.Other", context.getString(R.string.programs_schedule_type_other));

            // Dimmable Device Type
            dimmableEventsType = new LinkedHashMap<>();
            dimmableEventsType.put("Event.Any", context.getString(R.string.programs_schedule_type_any));
            dimmableEventsType.put("Event.Switch.On", context.getString(R.string.programs_schedule_event_switched_on));
            dimmableEventsType.put("Event.Switch.Off", context.getString(R.string.programs_schedule_event_switched_off));
            dimmableEventsType.put("Event.Dimmer.Level", context.getString(R.string.programs_schedule_event_level_change));
            dimmableEventsType.put("Event.Other", context.getString(R.string.programs_schedule_type_other));

            // Generic Sensor Device Type
            genericSensorEventsType = new LinkedHashMap<>();
            genericSensorEventsType.put("Event.Any", context.getString(R.string.programs_schedule_type_any));
            genericSensorEventsType.put("Event.Sensor.Triggered", context.getString(R.string.programs_schedule_event_triggered));
            genericSensorEventsType.put("Event.Other", context.getString(R.string.programs_schedule_type_other));

            // Open/Close Device Type
            openCloseEventsType = new LinkedHashMap<>();
            // This table has no "Event.Any" entry, so any index fallback of 0 selects the Open
            // event for door, lock and shutter types.
            openCloseEventsType.put("Event.Sensor.DoorWindow.Open", context.getString(R.string.common_status_opened));
            openCloseEventsType.put("Event.Sensor.DoorWindow.Close", context.getString(R.string.common_status_closed));
            openCloseEventsType.put("Event.Other", context.getString(R.string.programs_schedule_type_other));
        }

        public String getModuleType(int index)
        {
            // Copies the keys into a fresh array on each call. An index outside 0–12 throws
            // ArrayIndexOutOfBoundsException.
            String[] types = modulesType.keySet().toArray(new String[0]);
            return types[index];
        }

        public String getModuleTypeDescription(String moduleType)
        {
            // Returns null for a key that is not in the table.
            return modulesType.get(moduleType);
        }

        public String[] getModulesType()
        {
            return modulesType.values().toArray(new String[0]);
        }

        public int getModuleTypeIndex(String moduleType)
        {
            int ix = 0;
            ArrayList<String> modulesList = new ArrayList<>();
            modulesList.addAll(modulesType.keySet());
            // Falls back to 0, the "any" entry. For example, "Dimmer" gives 2 and "Boiler" gives
            // 0.
            if (modulesList.contains(moduleType)) {
                ix = modulesList.indexOf(moduleType);
            }
            return ix;
        }

        public String getEventTypeDescription(String moduleType, String eventType)
        {
            int eventTypeIndex = getEventTypeIndex(moduleType, eventType);
            // An event type the module does not offer falls back to the first label in its list.
            return getEventTypesForModule(moduleType)[eventTypeIndex];
        }

        public String[] getEventTypesForModule(String moduleType)
        {
            return getEventTypesListForModule(moduleType).values().toArray(new String[0]);
        }

        public String getEventTypeValue(String moduleType, int index)
        {
            String[] types = getEventTypesListForModule(moduleType).keySet().toArray(new String[0]);
            // Positions that are negative or past the end give an empty string instead of
            // throwing.
            if (index < 0 || index >= types.length) {
                return "";
            }
            return types[index];
        }

        public int getEventTypeIndex(String moduleType, String eventType)
        {
            int ix = 0;
            LinkedHashMap<String, String> eventTypesList = getEventTypesListForModule(moduleType);
            ArrayList<String> eventsList = new ArrayList<>();
            eventsList.addAll(eventTypesList.keySet());
            if (eventsList.contains(eventType)) {
                // Unknown event types give index 0. For example, ("Shutter", "Event.Any") gives 0,
                // which is the Open event.
                ix = eventsList.indexOf(eventType);
            }
            return ix;
        }

        public LinkedHashMap<String, String> getEventTypesListForModule(String moduleType)
        {
            LinkedHashMap<String, String> eventTypes;
            // moduleType must not be null, because a switch on a null String throws
            // NullPointerException.
            switch (moduleType) {
                case "DoorWindow":
                case "DoorLock":
                case "Shutter":
                    // Returns the shared field map itself, not a copy, so any change a caller
                    // makes to it affects later lookups.
                    eventTypes = openCloseEventsType;
                    break;
                case "Sensor":
                    eventTypes = genericSensorEventsType;
                    break;
                case "Light":
                case "Switch":
                    eventTypes = switchableEventsType;
                    break;
                case "Dimmer":
                case "Color":
                case "Siren":
                    eventTypes = dimmableEventsType;
                    break;
                default:
                    // Types without their own table ("", Thermostat, MediaReceiver,
                    // MediaTransmitter, or any unknown key) get a new two-entry map on each call.
                    eventTypes = new LinkedHashMap<>();
                    eventTypes.put("Event.Any", context.getString(R.string.programs_schedule_type_any));
                    eventTypes.put("Event.Other", context.getString(R.string.programs_schedule_type_other));
                    break;
            }
            return eventTypes;
        }
    }

    private ModuleEventDialogData moduleEventDialogData;
    private View settingsContainer;
    private LinearLayout modulesContainer;
    private View modulesLabel;
    private Spinner eventTypeSpinner;
    private Spinner moduleTypeSpinner;
    private AppCompatEditText eventValue;
    private AppCompatAutoCompleteTextView eventParameter;
    private AppCompatEditText scheduleDescription;
    private AppCompatEditText scheduleTag;
    private TextView eventSummaryText;
    private View containerNoModulesWarning;

    /**
     * Looks through every module HomeGenieManager knows and keeps those that match the event's
     * module type and have at least one of its parameters.
     */
    public static ArrayList<Module> getTypeModules(ModuleEventInstance moduleEvent)
    {
        ArrayList<Module> rModules = new ArrayList<>();

        HomeGenieManager homeGenieManager = HomeGenieManager.getInstance();

        for (Module m : homeGenieManager.getModules()) {
            String moduleType = moduleEvent.ModuleType;
            // A module's type matches when the type is null or empty (any), equals the module's
            // DeviceType exactly, or when both strings pass HomeGenieHelper.isLightType.
            if (moduleType == null || moduleType.isEmpty()
                    || m.DeviceType.equals(moduleType)
                    || (HomeGenieHelper.isLightType(moduleType) && HomeGenieHelper.isLightType(m.DeviceType))) {
                // A module is kept once it has any one of the event's parameters, and break
                // prevents a second add ("*", for Event.Any, stands for any parameter). If no
                // parameter names are returned, no module is kept.
                for (String paramName : Util.getEventParameters(moduleEvent)) {
                    if (paramName.equals("*") || m.getParameter(paramName) != null) {
                        rModules.add(m);
                        break;
                    }
                }
            }
        }

        return rModules;
    }

    /**
     * Applies the same type match as the event-based overload but skips the parameter check, so
     * every module of the type is listed.
     */
    public static ArrayList<Module> getTypeModules(String moduleType)
    {
        ArrayList<Module> rModules = new ArrayList<>();
        HomeGenieManager homeGenieManager = HomeGenieManager.getInstance();
        for (Module m : homeGenieManager.getModules()) {
            if (moduleType == null || moduleType.isEmpty()
                    || m.DeviceType.equals(moduleType)
                    || (HomeGenieHelper.isLightType(moduleType) && HomeGenieHelper.isLightType(m.DeviceType))) {
                rModules.add(m);
            }
        }
        return rModules;
    }
}
