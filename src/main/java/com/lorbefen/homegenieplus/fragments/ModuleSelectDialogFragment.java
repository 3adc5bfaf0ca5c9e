/*
 * Shows a closable dialog that hosts a module-picking list and passes the chosen module back to
 * the caller. The list must be set through setData or setModules before the view is built, because
 * it is handed to the child ModuleSelectFragment when the view is first inflated. The child's
 * clicks go on to the caller's listener, and its load signal hides the dialog's progress
 * indicator. Only the current module survives a state save; it is rebuilt from the manager by
 * provider id, domain and address.
 */
package com.lorbefen.homegenieplus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenieplus.R;

import java.util.ArrayList;

public class ModuleSelectDialogFragment extends AppCompatDialogFragment
{
    /**
     * Built once and kept, so a later onCreateView call returns it and does not add a second child
     * list.
     */
    private View                                            rootView;
    private Module                                          module;

    private ArrayList<Module>                               moduleList = new ArrayList<>();
    private ModuleSelectFragment.ModuleSelectListener       listener;

    private AppCompatImageButton                            buttonClose;

    public ModuleSelectDialogFragment()
    {

    }

    // LifeCycle

    @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (savedInstanceState != null) {
            // The saved copy serves only as a key: the lookup below replaces it with the instance
            // the manager holds, matched by provider id, Domain and Address.
            Module m = (Module) savedInstanceState.getSerializable("module");
            // no module is saved when only the module list was set
            if (m != null) {
                module = HomeGenieManager.getInstance().getModule(m.getProviderId(), m.Domain, m.Address);
            }
        }

        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_dialog_module_select, container, false);

            // Closing uses the state-loss-tolerant dismiss, so a tap after the state is saved does
            // not throw.
            buttonClose = rootView.findViewById(R.id.close_button);

            // Adding event listeners
            buttonClose.setOnClickListener(v -> dismissAllowingStateLoss());

            // First Fragment load
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // The child gets the moduleList reference held at this moment, so a later setData or
            // setModules call only replaces this dialog's field and does not reach the child.
            ModuleSelectFragment fragment = new ModuleSelectFragment(moduleList, new ModuleSelectFragment.ModuleSelectListener()
            {
                @Override public void onModuleSelected(Module module) {
                    // The listener field is read at click time, so setListener may also be called
                    // after the view exists; with no listener the click is dropped.
                    if (listener != null) {
                        listener.onModuleSelected(module);
                    }
                }
                @Override public void onLoad() {
                    // Hides the spinner shown while the child waits to fill its list.
                    rootView.findViewById(R.id.progress).setVisibility(View.GONE);
                }
            });

            fragmentTransaction.add(R.id.frame_layout, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }

        return rootView;
    }

    @Override public void onResume()
    {
        super.onResume();
    }

    @Override public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("module", module);
    }

    @Override public void onStart()
    {
        super.onStart();
    }

    // Public methods

    public void setData(Module module, ArrayList<Module> moduleList)
    {
        this.module = module;
        this.moduleList = moduleList;
    }

    public void setListener(ModuleSelectFragment.ModuleSelectListener listener)
    {
        this.listener = listener;
    }

    public void setModules(ArrayList<Module> moduleList) {
        this.moduleList = moduleList;
    }

}
