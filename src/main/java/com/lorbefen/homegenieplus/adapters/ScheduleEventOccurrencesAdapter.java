/*
 * Shows a list of schedule event conditions as editable rows, each with a module and property
 * label, a condition spinner and a value field. The adapter passes each ScheduleFormData.Event to
 * its ViewHolder through setData, together with a click handler that opens a popup menu from the
 * row's delete button. The holder's spinner and text listeners write edits straight back into the
 * bound Event object, so the list given to the constructor is changed in place. A delete chosen
 * from the popup is reported to the AdapterListener given to setListener.
 */
package com.lorbefen.homegenieplus.adapters;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.data.ScheduleFormData;
import com.lorbefen.homegenieplus.utility.Util;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

public class ScheduleEventOccurrencesAdapter
    extends RecyclerView.Adapter<ScheduleEventOccurrencesAdapter.ViewHolder> {
  /**
   * The list is held by reference, so row edits land in these same Event objects and getItemCount
   * follows the list's current size.
   */
  private ArrayList<ScheduleFormData.Event> eventOccurrences;
  private AdapterListener listener;

  public ScheduleEventOccurrencesAdapter(ArrayList<ScheduleFormData.Event> eventOccurrences) {
    this.eventOccurrences = eventOccurrences;
  }

  @Override public int getItemCount() {
    return eventOccurrences.size();
  }

  public void setListener(AdapterListener listener) {
    this.listener = listener;
  }

  @Override public void onBindViewHolder(final ViewHolder holder, int position) {
    final ScheduleFormData.Event item = eventOccurrences.get(position);
    String address = item.module;
    // The click handler is built on each bind, so the popup's delete action carries the item at
    // this position. The holder calls it with its delete button as the anchor view.
    holder.setData(item, view -> {
      PopupMenu popup = new PopupMenu(MainActivity.getInstance(), view);
      popup.getMenuInflater().inflate(R.menu.menu_schedule_deletable_item, popup.getMenu());
      popup.setGravity(Gravity.START);
      popup.setForceShowIcon(true);
      // Returning true marks every menu click as handled, including items other than delete.
      popup.setOnMenuItemClickListener(menuItem -> {
        if (menuItem.getItemId() == R.id.action_delete) {
          listener.onDelete(item);
        }
        return true;
      });
      MenuCompat.setGroupDividerEnabled(popup.getMenu(), true);
      popup.show();
    });
  }

  @NonNull @Override public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.scheduler_options_sensor_parameter_condition, parent, false);
    return new ViewHolder(view);
  }

  public interface AdapterListener {
    void onEdit(ScheduleFormData.Event item);

    void onDelete(ScheduleFormData.Event item);
  }

  /**
   * The row's widgets and listeners are set up once per holder. Rebinding only swaps the Event and
   * the click handler, so the listeners installed here always write to whichever Event was bound
   * last.
   */
  public static class ViewHolder extends RecyclerView.ViewHolder {
    private final TextView moduleName;
    private final TextView propertyName;
    private final AppCompatSpinner conditionSpinner;
    private final TextInputEditText valueInput;
    private View.OnClickListener listener;
    private ScheduleFormData.Event event;

    public ViewHolder(@NonNull View itemView) {
      super(itemView);

      MaterialButton deleteIcon = itemView.findViewById(R.id.delete_icon_button);
      deleteIcon.setOnClickListener(v -> listener.onClick(deleteIcon));

      moduleName = itemView.findViewById(R.id.module_name);
      propertyName = itemView.findViewById(R.id.property_name);

      conditionSpinner = itemView.findViewById(R.id.condition_spinner);
      ArrayAdapter<CharSequence> adapterFormat = ArrayAdapter.createFromResource(itemView.getContext(),
          R.array.schedule_event_condition_array, android.R.layout.simple_spinner_item);
      adapterFormat.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      conditionSpinner.setAdapter(adapterFormat);
      conditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          // Each spinner entry is a phrase whose first word is the condition code, and only that
          // word is stored. An entry reading "A b c" sets condition to "A".
          Object selectedItemObj = conditionSpinner.getSelectedItem();
          if (selectedItemObj != null) {
            event.condition = selectedItemObj.toString().split(" ")[0];
          }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
      });

      valueInput = itemView.findViewById(R.id.value_input);
      valueInput.addTextChangedListener(new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
          // The bound Event is updated on every keystroke, so the field needs no separate save
          // step.
          event.value = valueInput.getText().toString();
        }
      });

      itemView.setOnClickListener(view -> {
      });
    }

    public void setData(final ScheduleFormData.Event event, View.OnClickListener listener) {
      // The Event is swapped in before the spinner and text are changed below, so the listeners
      // fired by those changes write into this Event and not the row's previous one.
      this.event = event;
      this.listener = listener;
      moduleName.setText(event.module);
      propertyName.setText(event.property);
      // conditionSpinner
      Adapter adapter = conditionSpinner.getAdapter();
      // Selects the first entry whose text begins with the condition plus a space, which matches
      // how onItemSelected stores the first word. If no entry matches, the spinner keeps its
      // current selection.
      for (int i = 0, n = adapter.getCount(); i < n; i++) {
        String item = adapter.getItem(i).toString();
        if (item.startsWith(event.condition + " ")) {
          conditionSpinner.setSelection(i);
          break;
        }
      }
      // value
      if (Util.isNumeric(event.value)) {
        // The keyboard is chosen from the stored value before that value is shown. A numeric value
        // gets a decimal number keypad, and anything else gets a text keyboard without
        // suggestions.
        valueInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      } else {
        valueInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      }
      valueInput.setText(event.value);
    }
  }
}
