/*
 * Shows a dialog with a name field and three buttons. Discard, save and edit each report to the
 * optional listener (save and edit pass the typed name) and then dismiss the dialog. Save and edit
 * stay disabled until the name field holds at least one character.
 */
package com.lorbefen.homegenieplus.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatButton;

import com.lorbefen.homegenieplus.R;

public class ProgramScriptDialogFragment extends AppCompatDialogFragment {

    /**
     * Optional; with none set, every button only dismisses the dialog.
     */
    private DialogActionListener listener;

    public interface DialogActionListener {
        void onDiscard();
        void onSave(String scriptFileName);
        void onEdit(String scriptFileName);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applies the dialog window's enter and exit animations from the style.
        getDialog().getWindow().setWindowAnimations(R.style.DialogAnimation);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_dialog_recorded_script, container, true);

        v.findViewById(R.id.button_discard).setOnClickListener((View view) -> {
            if (listener != null) {
                listener.onDiscard();
            }
            // dismissAllowingStateLoss closes the dialog even after the host has saved its state,
            // where dismiss would throw.
            dismissAllowingStateLoss();
        });

        EditText programName = v.findViewById(R.id.program_name);
        AppCompatButton buttonSave = v.findViewById(R.id.button_save);
        AppCompatButton buttonEdit = v.findViewById(R.id.button_edit);

        programName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any non-empty name enables both buttons, including one made only of spaces.
                if (charSequence.length() > 0) {
                    buttonSave.setEnabled(true);
                    buttonEdit.setEnabled(true);
                } else {
                    buttonSave.setEnabled(false);
                    buttonEdit.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        buttonSave.setOnClickListener((View view) -> {
            if (listener != null) {
                listener.onSave(programName.getText().toString());
            }
            dismissAllowingStateLoss();
        });
        // The watcher reacts only to later text changes, so the button starts disabled until
        // something is typed.
        buttonSave.setEnabled(false);

        buttonEdit.setOnClickListener((View view) -> {
            if (listener != null) {
                listener.onEdit(programName.getText().toString());
            }
            dismissAllowingStateLoss();
        });
        buttonEdit.setEnabled(false);

        return v;
    }

    public void setListener(DialogActionListener listener) {
        this.listener = listener;
    }

}
