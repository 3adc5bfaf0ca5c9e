/*
 * Base fragment that holds a module, the dialog it is shown in and an optional title.
 * getDialogTitle returns the set title, otherwise the module's display name, otherwise an empty
 * string.
 */
package com.lorbefen.homegenieplus.fragments;

import android.app.Dialog;

import androidx.fragment.app.Fragment;

import com.lorbefen.homegenie.core.data.Module;

public class ModuleFragment extends Fragment {

    protected Module module;
    protected Dialog parentDialog;
    protected String dialogTitle;

    public ModuleFragment() {
    }

    public String getDialogTitle() {
        return dialogTitle == null ? module == null ? "" : module.getDisplayName() : dialogTitle;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public void setDialog(Dialog dialog) {
        parentDialog = dialog;
    }

    public void setDialogTitle(String title) {
        dialogTitle = title;
    }

}
