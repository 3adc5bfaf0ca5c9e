/*
 * Builds and refreshes one text-input row for a program option, reusing the slider holder's label
 * rule and value-handler interface. createView wires the text watcher and the label; updateView,
 * which must come after it, writes the stored or default value into the field with isUpdating
 * raised so the watcher ignores that write.
 */
package com.lorbefen.homegenieplus.adapters.holders;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorbefen.homegenie.core.data.ProgramScript;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.utility.Util;

import java.io.Serializable;

/**
 * Row for a program option of type Text. The field starts with the handler's value, or with the
 * "default" setting while the option is unset, and every edit is handed to the handler and to the
 * script's "change" function.
 */
public class ProgramTextViewHolder extends BaseHolder {

    private final Context context;
    private final ProgramScript.ProgramComponent component;
    private final ProgramSliderViewHolder.ProgramComponentValueHandler valueHandler;

    private EditText textInput;
    /**
     * True only while updateView is setting the text, which lets the watcher tell that write apart
     * from typing.
     */
    private boolean isUpdating;

    public ProgramTextViewHolder(Context context, ProgramScript.ProgramComponent component, ProgramSliderViewHolder.ProgramComponentValueHandler valueHandler) {
        this.context = context;
        this.component = component;
        this.valueHandler = valueHandler;
    }

    public View getView() {
        return getItemView();
    }

    @Override
    public View createView() {
        View view = LayoutInflater.from(context).inflate(R.layout.holder_program_text, null);
        TextView label = view.findViewById(R.id.program_option_label);
        textInput = view.findViewById(R.id.program_option_text);
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Text set by updateView is the stored value already, so it is not stored again.
                if (!isUpdating) {
                    // Runs on every edit, so the handler and the script see each intermediate
                    // text, for example "ab" and then "abc".
                    valueHandler.setValue(s.toString());
                    component.change(s.toString());
                }
            }
        });

        // A title like "10: Name" shows as "Name" and sorts by "10", as schedule rows do.
        Util.IndexItem indexItem = Util.parseIndexItem(ProgramSliderViewHolder.getLabel(component));
        label.setText(indexItem.title);
        view.setTag(indexItem.order);
        return view;
    }

    @Override
    public void updateView() {
        Serializable current = valueHandler.getValue();
        // An unset option shows the "default" setting; with neither, the field is emptied rather
        // than left holding earlier text.
        Object value = current != null ? current : component.getConfiguration().get("default");
        isUpdating = true;
        textInput.setText(value != null ? String.valueOf(value) : "");
        // Cleared straight after setText, which notifies watchers before it returns, so the next
        // change counts as user input.
        isUpdating = false;
    }
}
