/*
 * Lists modules in a container and reports which one the user taps. The adapter starts empty in
 * onCreateView and gets the held list only in the delayed task queued by onResume, which then
 * calls onLoad. Taps on a row go to onModuleSelected. List and listener come only through the
 * constructor, so a copy recreated by the system has neither. onPause ends running transitions on
 * the view, and onDestroy releases the adapter.
 */
package com.lorbefen.homegenieplus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.transition.TransitionManager;

import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.holders.ModuleListViewAdapter;
import com.lorbefen.homegenieplus.adapters.holders.ModuleViewBaseHolder;

import java.util.ArrayList;

@SuppressWarnings("Convert2Lambda")
public class ModuleSelectFragment extends Fragment
{
    private LinearLayout                modulesContainer;
    /**
     * Held by reference from the creator, so changes made to that list before the delayed refresh
     * appear in it.
     */
    private ArrayList<Module>           modules;
    private ModuleListViewAdapter       moduleListAdapter;

    private ModuleSelectListener        listener;

    public interface ModuleSelectListener
    {
        void onModuleSelected   (Module module);
        void onLoad             ();
    }

    /**
     * Used when the fragment manager recreates this fragment: the list and listener are not
     * written to a bundle, so it comes back with an empty list and no listener.
     */
    public ModuleSelectFragment()
    {
        this(new ArrayList<>(), null);
    }

    public ModuleSelectFragment(ArrayList<Module> modules, ModuleSelectListener listener)
    {
        this.modules = modules;
        this.listener = listener;
    }

    @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_module_select, container, false);

        modulesContainer = rootView.findViewById(R.id.container_selected_modules);

        // Starts with its own empty list; the real modules arrive through refresh in onResume.
        moduleListAdapter = new ModuleListViewAdapter(
                modulesContainer,
                new ArrayList<>(),
                new ModuleViewBaseHolder.ModuleViewClickListener() {
                    @Override
                    public void onItemViewCreated(ModuleViewBaseHolder holder) {
                        // Rows here only pick a module, so each row's settings button is hidden as
                        // it is created, and onItemSettingsClick does nothing.
                        View settings = holder.getItemView().findViewById(R.id.button_settings);
                        settings.setVisibility(View.GONE);
                    }
                    @Override
                    public void onItemClick(ModuleViewBaseHolder holder) {
                        // Reports the module bound to the tapped row; with no listener, as after
                        // recreation, the tap does nothing.
                        if (listener != null) {
                            listener.onModuleSelected(holder.getModule());
                        }
                    }
                    @Override public void onItemSettingsClick(ModuleViewBaseHolder holder) {}
                });

        return rootView;
    }

    @Override public void onDestroy() {
        // Lets the adapter release what it holds before the fragment goes away.
        moduleListAdapter.dispose();
        super.onDestroy();
    }

    @Override public void onPause() {
        if (getView() != null) {
            // Stops TransitionManager animations still running on the root view, so none carry on
            // while paused.
            TransitionManager.endTransitions((ViewGroup)getView());
        }
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        // Runs 500 ms after every resume, so the list is refreshed and onLoad fires each time, not
        // only on first show; nothing is done if the fragment was paused or closed meanwhile.
        getView().postDelayed(() -> {
            if (!isResumed()) return;
            moduleListAdapter.refresh(modules);
            // Copied into a local so the null check and the call see the same value.
            ModuleSelectListener listener = this.listener;
            if (listener != null) {
                listener.onLoad();
            }
        }, 500);
    }
}
