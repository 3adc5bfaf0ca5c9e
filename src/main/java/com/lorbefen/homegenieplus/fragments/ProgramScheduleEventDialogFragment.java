/*
 * Shows and edits one program schedule item. setData must be called before showing; an item whose
 * type is Object.class has no event yet and counts as new. onCreateView fills the title and picks
 * the starting event type from the item's event class. Spinner changes go through
 * showEventOptions, which creates and attaches the matching child fragment and keeps it in
 * eventOptions. setEditMode enables the controls and passes the mode on to that fragment; Save
 * reads its event instance, so eventOptions must exist before either runs.
 */
package com.lorbefen.homegenieplus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import com.lorbefen.homegenie.core.scheduler.EventSchedule;
import com.lorbefen.homegenie.core.scheduler.ModuleEventInstance;
import com.lorbefen.homegenieplus.R;

import java.io.Serializable;

/**
 * Shows one program schedule item. The event type (interval or module event) is picked with a
 * spinner and its options are edited by the matching ProgramScheduleEventTypeOptions fragment,
 * hosted as a child. An existing item opens read-only until "edit" is pressed; a new one opens in
 * edit mode. Saving stores the options' event instance and the title into the item.
 */
public class ProgramScheduleEventDialogFragment extends AppCompatDialogFragment {

    /**
     * Implemented by the fragments that edit the options of one event type.
     */
    public interface ProgramScheduleEventTypeOptions {
        Serializable getEventInstance();
        void setEditMode(boolean isEditMode);
        void setScheduleItem(EventSchedule scheduleItem);
        boolean hasEditMode();
    }

    public interface ProgramScheduleEventDialogListener {
        void onScheduleSaved(EventSchedule scheduleItem);
        void onScheduleDeleted(EventSchedule scheduleItem);
    }

    /**
     * These are spinner positions, so the order of the adapter's titles must match them.
     */
    private static final int EVENT_TYPE_INTERVAL = 0;
    private static final int EVENT_TYPE_MODULE = 1;

    private EventSchedule scheduleItem;
    private ProgramScheduleEventDialogListener listener;
    private ProgramScheduleEventTypeOptions eventOptions;
    /**
     * Starts at -1 so the first showEventOptions call always creates an options fragment.
     */
    private int eventType = -1;
    private boolean isEditMode;

    private EditText textTitle;
    private Spinner eventTypeSpinner;
    private View buttonEdit;
    private View buttonSave;

    public ProgramScheduleEventDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Call before showing. An item without an event is new and opens in edit mode.
     */
    public void setData(EventSchedule scheduleItem, ProgramScheduleEventDialogListener listener) {
        this.scheduleItem = scheduleItem;
        this.listener = listener;
        // An item whose type is Object.class has no event yet and is treated as new.
        this.isEditMode = scheduleItem.getType() == Object.class;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_program_schedule_event, container, false);

        // The item is not kept across recreation.
        if (scheduleItem == null) {
            rootView.post(this::dismissAllowingStateLoss);
            return rootView;
        }

        textTitle = rootView.findViewById(R.id.text_title);
        textTitle.setText(scheduleItem.getItemTitle());

        ArrayAdapter<String> eventTypesAdapter = new ArrayAdapter<>(rootView.getContext(), android.R.layout.simple_spinner_item, new String[]{
                getString(R.string.program_schedule_interval_event_default_title),
                getString(R.string.programs_schedule_module_event_default_title)
        });
        eventTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        eventTypeSpinner = rootView.findViewById(R.id.spinner_event_type);
        eventTypeSpinner.setAdapter(eventTypesAdapter);
        // Any type other than ModuleEventInstance, including Object.class for new items, opens the
        // interval options.
        int initialType = scheduleItem.getType() == ModuleEventInstance.class ? EVENT_TYPE_MODULE : EVENT_TYPE_INTERVAL;
        eventTypeSpinner.setSelection(initialType);
        eventTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                showEventOptions(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Called directly so eventOptions exists before setEditMode below; the spinner's later
        // report of the same position is ignored.
        showEventOptions(initialType);

        View buttonDelete = rootView.findViewById(R.id.button_delete);
        // A new item has nothing to delete, so the button is hidden.
        buttonDelete.setVisibility(scheduleItem.getType() == Object.class ? View.GONE : View.VISIBLE);
        buttonDelete.setOnClickListener(v -> {
            if (listener != null) listener.onScheduleDeleted(scheduleItem);
            dismiss();
        });
        buttonEdit = rootView.findViewById(R.id.button_edit);
        buttonEdit.setOnClickListener(v -> setEditMode(true));
        buttonSave = rootView.findViewById(R.id.button_save);
        buttonSave.setOnClickListener(v -> {
            // The item is changed in place from the current options fragment and the title field
            // before the listener sees it.
            scheduleItem.setEvent(eventOptions.getEventInstance());
            scheduleItem.setItemTitle(textTitle.getText().toString());
            if (listener != null) listener.onScheduleSaved(scheduleItem);
            dismiss();
        });
        rootView.findViewById(R.id.button_cancel).setOnClickListener(v -> dismiss());

        setEditMode(isEditMode);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The option fragments list modules, so the dialog takes the full width.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Replaces the options fragment when the type changes; the new one starts from the item.
     */
    private void showEventOptions(int type) {
        // A repeat of the current type keeps the existing fragment and its edits.
        if (type == eventType) return;
        eventType = type;
        // The new fragment starts from scheduleItem, which is unchanged until Save, so switching
        // type drops unsaved edits made in the previous options.
        Fragment optionsFragment = type == EVENT_TYPE_MODULE ? new ProgramScheduleModuleEventFragment() : new ProgramScheduleIntervalEventFragment();
        eventOptions = (ProgramScheduleEventTypeOptions) optionsFragment;
        eventOptions.setScheduleItem(scheduleItem);
        eventOptions.setEditMode(isEditMode);
        // The commit is scheduled, so the child fragment's view appears on a later pass.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.container_event_options, optionsFragment)
                .commit();
    }

    private void setEditMode(boolean editMode) {
        // An options fragment without an edit mode forces edit mode on: the Edit button is hidden
        // and Save is shown even for an existing item.
        isEditMode = editMode || !eventOptions.hasEditMode();
        textTitle.setEnabled(isEditMode);
        eventTypeSpinner.setEnabled(isEditMode);
        buttonEdit.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
        buttonSave.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        eventOptions.setEditMode(isEditMode);
    }

}
