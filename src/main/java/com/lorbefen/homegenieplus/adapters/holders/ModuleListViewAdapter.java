/*
 * Keeps a ViewGroup filled with one module row holder per module and syncs it with a new module
 * list on each refresh. Holders are stored in a map keyed by module. refresh reuses the holder for
 * a module already shown, builds a button-style or checkbox-style holder for a new one and appends
 * its view, and disposes of holders whose module is gone. dispose clears the container and
 * releases every holder.
 */
package com.lorbefen.homegenieplus.adapters.holders;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

public class ModuleListViewAdapter {

    public static final int TYPE_MODULE_BUTTON = 0;
    public static final int TYPE_MODULE_CHECKBOX = 1;

    private int viewType;
    private ModuleViewBaseHolder.ModuleViewClickListener listener;
    private ViewGroup parent;
    /**
     * Tracks which modules currently have a row, so refresh can tell new, kept and removed modules
     * apart.
     */
    private HashMap<com.lorbefen.homegenie.core.data.Module, ModuleViewBaseHolder> moduleViewMap;

    public ModuleListViewAdapter(ViewGroup parent, ArrayList<com.lorbefen.homegenie.core.data.Module> modules, ModuleViewBaseHolder.ModuleViewClickListener clickListener) {

        this.parent = parent;
        this.listener = clickListener;
        moduleViewMap = new HashMap<>();
        // The container is emptied first so only this adapter's rows are in it.
        parent.removeAllViews();

        refresh(modules);
    }

    public void dispose() {

        if (parent != null) parent.removeAllViews();

        if (moduleViewMap.size() > 0) {
            for (ModuleViewBaseHolder moduleView : moduleViewMap.values()) {
                moduleView.dispose();
            }
            moduleViewMap.clear();
        }
    }

    public void refresh(ArrayList<com.lorbefen.homegenie.core.data.Module> modules) {

        // Starts as all shown modules; each module still present is struck off below, and whatever
        // remains has dropped out.
        ArrayList<com.lorbefen.homegenie.core.data.Module> oldModuleList = new ArrayList<>(moduleViewMap.keySet());

        // add new or refresh existing modules
        for (com.lorbefen.homegenie.core.data.Module module : modules) {
            if (!moduleViewMap.containsKey(module)) {
                ModuleViewBaseHolder moduleViewHolder = viewType != TYPE_MODULE_CHECKBOX ?
                        new ModuleViewBaseHolder(parent.getContext(), module, listener) :
                        new ModuleCheckboxViewHolder(parent.getContext(), module, listener);
                moduleViewMap.put(module, moduleViewHolder);
                // New rows are appended at the end, so refresh does not move existing rows to
                // match the order of the new list.
                parent.addView(moduleViewHolder.getItemView());
            } else {
                moduleViewMap.get(module).refresh();
                // A kept module is removed from the leftover list so it is not disposed below.
                oldModuleList.remove(module);
            }
        }

        // delete modules no longer in the list
        for (com.lorbefen.homegenie.core.data.Module oldModule : oldModuleList) {
            ModuleViewBaseHolder holder = moduleViewMap.get(oldModule);
            holder.dispose();
            moduleViewMap.remove(oldModule);
        }
        oldModuleList.clear();
    }

    /**
     * Affects only holders built by later refresh calls; those built in the constructor use the
     * default type 0, the button row.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

}
