/*
 * Builds the details page for one module, shown as a child of the module dialog: a name editor,
 * the icon, the connector name and address, and the domain, address and device type. The title
 * comes from a string resource when MainActivity is running. The view is built once and cached. On
 * recreation the module is looked up again in HomeGenieManager from the saved copy. Renaming goes
 * through commitNameChange, which changes Name and notifies the service only when the text differs
 * from the current name.
 */
package com.lorbefen.homegenieplus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.api.ServiceConnector;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.utility.Util;

import java.util.Date;

public class ModuleOptionsFragment extends ModuleFragment {

    private View rootView;

    public ModuleOptionsFragment() {
        // The title is set only when a MainActivity instance exists. Otherwise setDialogTitle is
        // not called here.
        if (MainActivity.getInstance() != null)
            setDialogTitle(MainActivity.getInstance().getString(R.string.module_dialog_details_title));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // The saved module is only a key: provider id, domain and address select the module
            // that HomeGenieManager holds.
            Module sm = (Module)savedInstanceState.getSerializable("module");
            module = HomeGenieManager.getInstance().getModule(sm.getProviderId(), sm.Domain, sm.Address);
        }

        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_module_options, container, false);

            Util.CommonUiNameInputListener listener = new Util.CommonUiNameInputListener() {
                @Override
                public String getName() {
                    // The editor starts from the display name, not from the raw Name field.
                    return module.getDisplayName();
                }

                @Override
                public void setText(String value) {

                }

                @Override
                public String commitNameChange(String value) {
                    // An unchanged name skips both the assignment and the service update, so
                    // submitting the same text sends nothing.
                    if (!module.Name.equals(value)) {
                        module.Name = value;
                        // The rename is reported through updateServiceModule as a
                        // "Program.UiRefresh" event, stamped with the current time.
                        HomeGenieManager.getInstance().updateServiceModule(module.getConnector(), module.Domain, module.Address, "Program.UiRefresh","Name updated.", new Date());
                    }

                    // Returning the display name after the change lets the input show what the
                    // module now displays.
                    return module.getDisplayName();
                }

                @Override
                public CharSequence getError(String value) {
                    // There is no validation: null is returned for every value.
                    return null;
                }
            };

            Util.bindCommonUiNameInput(rootView, listener);

            // Module Data

            SimpleDraweeView icon = rootView.findViewById(R.id.icon);

            icon.setImageURI(module.getIconUri(rootView.getContext()));

            TextView textConnector = rootView.findViewById(R.id.module_connector);
            TextView textAddress = rootView.findViewById(R.id.module_connector_address);

            ServiceConnector c = module.getConnector();
            // A module without a connector shows "-" as the connector and an empty address.
            if (c != null) {
                textConnector.setText(c.getName());
                // The connector address is shown wrapped in parentheses next to the connector
                // name.
                textAddress.setText("(" + c.getAddress() + ")");
            } else {
                textConnector.setText("-");
                textAddress.setText("");
            }

            ((TextView) rootView.findViewById(R.id.module_domain)).setText(module.Domain);
            ((TextView) rootView.findViewById(R.id.module_address)).setText(module.Address);

            ((TextView) rootView.findViewById(R.id.module_type)).setText(module.DeviceType);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("module", module);
    }


    /// --- SETTERS --- ///

    @Override
    public void setModule(Module m) {
        // Unlike ModulePanelProgramsFragment.setModule, this leaves the dialog title unchanged.
        this.module = m;
    }

}
