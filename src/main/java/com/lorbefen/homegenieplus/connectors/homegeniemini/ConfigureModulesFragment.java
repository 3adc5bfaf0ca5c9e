/*
 * Runs the module-selection step of the setup flow. It requires setSettings before the view is
 * created, for hgControl's groups and the connector settings. Each module of each device group is
 * copied from the client model into a core Module bound to the connector of settings.serviceId.
 * Only runnable programs or supported types are kept, and their selection is restored from locally
 * stored groups. The adapter and both buttons share the same items list. The Done button hands the
 * whole list, with its selection flags, to the activity.
 */
package com.lorbefen.homegenieplus.connectors.homegeniemini;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.lorbefen.homegenie.client.Control;
import com.lorbefen.homegenie.client.data.Group;
import com.lorbefen.homegenie.client.data.Module;
import com.lorbefen.homegenie.client.data.ModuleParameter;
import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.api.ServiceConnector;
import com.lorbefen.homegenie.core.data.Settings;
import com.lorbefen.homegenie.core.utility.StorageHelper;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.connectors.homegeniemini.adapters.ServerModuleListAdapter;
import com.lorbefen.homegenieplus.utility.HomeGenieHelper;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Modules step. It lists the device's supported modules, grouped by device group, lets the user
 * pick them and hands the selection to ConfigureActivity.exitConfigure.
 */
public class ConfigureModulesFragment extends Fragment {

    private View rootView;
    /**
     * This one list instance is given to the adapter, so changing an item's selection and calling
     * notifyDataSetChanged updates the rows.
     */
    private ArrayList<ServerModuleListAdapter.GroupModuleItem> items;
    private ServerModuleListAdapter modulesAdapter;
    private Settings.ConnectorSettings settings;
    private Control hgControl;

    public ConfigureModulesFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // Restores settings after recreation. hgControl is set only through setSettings and
            // stays with the retained instance.
            settings = (Settings.ConnectorSettings) savedInstanceState.getSerializable("settings");
        }

        // Inflate and set up the view only once
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_homegenie_configure_modules, container, false);

            // Complete the configuration with the selected modules
            Button doneBtn = rootView.findViewById(R.id.done);
            // Passes every listed item, selected or not; the selection flags carry the user's
            // choice.
            doneBtn.setOnClickListener(view -> ((ConfigureActivity) getActivity()).exitConfigure(settings, items));

            // Select/Deselect all toggler
            Button toggleAllButton = rootView.findViewById(R.id.button_toggleall);
            // Example: with three items and one selected, all three are cleared. With none
            // selected, all three become selected.
            toggleAllButton.setOnClickListener(view -> {
                // If any item is selected, all are cleared; otherwise all are selected.
                boolean atLeastOneSelected = false;
                for (ServerModuleListAdapter.GroupModuleItem item : items) {
                    if (item.getSelected()) {
                        atLeastOneSelected = true;
                        break;
                    }
                }
                for (ServerModuleListAdapter.GroupModuleItem item : items) {
                    item.setSelected(!atLeastOneSelected);
                }
                modulesAdapter.notifyDataSetChanged();
            });

            // create a list item for each module of each device group
            items = new ArrayList<>();
            // The index grows for every device group, even one with no listed modules, so it
            // follows the device's group order.
            int groupIndex = 0;
            // Groups stored on the phone for any already configured device; used to restore the
            // earlier selection.
            ArrayList<com.lorbefen.homegenie.core.data.Group> hgGroups = StorageHelper.loadGroups(getContext());
            String serviceId = settings.serviceId;
            // The connector is looked up once and shared by every module built below.
            ServiceConnector connector = HomeGenieManager.getInstance().getConnector(serviceId);
            for (Group g : hgControl.getGroups()) {
                for (Module m : g.Modules) {
                    if (m == null) continue;
                    // The helpers and the adapter work on the core Module, so the fields and
                    // parameters of the client module are copied into one.
                    com.lorbefen.homegenie.core.data.Module module = new com.lorbefen.homegenie.core.data.Module();
                    module.Name = m.Name;
                    module.Domain = m.Domain;
                    module.Address = m.Address;
                    module.Description = m.Description;
                    module.DeviceType = m.DeviceType;
                    module.setProviderId(serviceId);
                    module.setConnector(connector);
                    for (ModuleParameter p : m.Properties) {
                        // setParameter returns the stored parameter, so its description is set in
                        // the same statement.
                        module.setParameter(p.Name, p.Value, p.UpdateTime).Description = p.Description;
                    }
                    // Only runnable programs or modules of a supported type are listed.
                    if (HomeGenieHelper.isRunnableProgram(module) || HomeGenieHelper.getSupportedType(module) != 0) {
                        ServerModuleListAdapter.GroupModuleItem item = new ServerModuleListAdapter.GroupModuleItem(groupIndex, g.Name, module);
                        // restore selection state of an already configured device
                        ServerModuleListAdapter.checkGroupModuleSelected(serviceId, item, hgGroups);
                        items.add(item);
                    } else {
                        Log.d("CfgModulesFragment", "NULL OR UNSUPPORTED MODULE FOUND!!!");
                    }
                }
                groupIndex++;
            }

            // A new device starts with every module selected.
            boolean atLeastOneSelected = false;
            for (ServerModuleListAdapter.GroupModuleItem item : items) {
                atLeastOneSelected |= item.getSelected();
            }
            // If at least one item was restored as selected, the earlier choice stays as it is.
            // For example two of five stay selected. An empty list changes nothing.
            if (!atLeastOneSelected) {
                for (ServerModuleListAdapter.GroupModuleItem item : items) {
                    item.setSelected(true);
                }
            }

            StickyListHeadersListView stickyList = rootView.findViewById(R.id.modules);
            modulesAdapter = new ServerModuleListAdapter(rootView.getContext(), R.layout.row_hgserver_server_modulelist_item, items);
            // The adapter receives the same settings object that exitConfigure later receives.
            modulesAdapter.setSettings(settings);
            stickyList.setAdapter(modulesAdapter);

            // The shadow gap is shown only when there is at least one row.
            if (items.size() > 0) rootView.findViewById(R.id.shadow_gap).setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ConfigureActivity)getActivity()).setStepTitle(R.string.configure_client_setup);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("settings", settings);
    }

    /**
     * Must be called before the view is created; onCreateView reads both values on first inflate.
     */
    public void setSettings(Control hgControl, Settings.ConnectorSettings settings) {
        // The Control cannot go in the saved state, so the instance is kept when the activity is
        // recreated (e.g. on rotation).
        setRetainInstance(true);
        this.hgControl = hgControl;
        this.settings = settings;
    }
}
