/*
 * Second configuration step: lists the connected server's modules under their server groups, lets
 * the user pick some, and hands the picks back to ConfigureActivity. setSettings must be called
 * before the view is created, because building the list reads the live Control and the settings.
 * Each server module becomes a core Module bound to the registered connector, and only runnable
 * programs or supported types are kept. Earlier selections are restored from the stored groups.
 * Done checks that something is selected, merges the server's groups and wallpapers into
 * HomeGenieManager's group list, then calls exitConfigure with every item.
 */
package com.lorbefen.homegenieplus.connectors.homegenie;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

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
import com.lorbefen.homegenieplus.connectors.homegenie.adapters.ServerModuleListAdapter;
import com.lorbefen.homegenieplus.utility.HomeGenieHelper;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ConfigureModulesFragment extends Fragment {

    private View rootView;
    private ArrayList<ServerModuleListAdapter.GroupModuleItem> items;
    private ServerModuleListAdapter modulesAdapter;
    private Settings.ConnectorSettings settings;
    private Control hgControl;

    /**
     * Selects every item when none is selected, so a first visit defaults to everything. Runs on
     * each onCreateView, including a return to a kept view; with an empty list it does nothing.
     */
    private void checkSelection() {

        boolean atLeastOneSelected = false;
        for (ServerModuleListAdapter.GroupModuleItem item : items) {
            if (item.getSelected()) {
                atLeastOneSelected = true;
                break;
            }
        }

        if (!atLeastOneSelected) {
            for (ServerModuleListAdapter.GroupModuleItem item : items) {
                item.setSelected(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only settings come back from the saved state; hgControl survives only because
        // setSettings retains this instance.
        if (savedInstanceState != null) {
            // Restores settings after recreation. hgControl is set only through setSettings and
            // stays with the retained instance.
            settings = (Settings.ConnectorSettings) savedInstanceState.getSerializable("settings");
        }

        // Inflate and set up the view only once
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_homegenie_configure_modules, container, false);

            // Complete 'configure' the connection by designing module groups
            Button doneBtn = rootView.findViewById(R.id.done);
            doneBtn.setOnClickListener(view -> {

                // Check that at least one module is selected
                int modulesCount = 0;
                for (ServerModuleListAdapter.GroupModuleItem item : items) {
                    // Separator entries are not counted, so a selection made of separators alone
                    // is rejected with the toast below.
                    if (!item.getModule().Domain.equals("HomeGenie.UI.Separator") && item.getSelected()) {
                        modulesCount++;
                    }
                }

                if (modulesCount == 0) {
                    Toast.makeText(getContext(), "At least one module have to be selected in order to proceed.", Toast.LENGTH_LONG).show();
                    return;
                }

                // Add new exported groups
                for (Group serverGroup : hgControl.getGroups()) {

                    // New groups are appended directly to the list returned by getGroups();
                    // existing groups only have their wallpaper updated.
                    ArrayList<com.lorbefen.homegenie.core.data.Group> hgGroups = HomeGenieManager.getInstance().getGroups();
                    boolean groupExists = false;
                    for (com.lorbefen.homegenie.core.data.Group g : hgGroups) {
                        if (g.Name.equals(serverGroup.Name)) {
                            // update wallpaper if any
                            if (serverGroup.Wallpaper != null && !serverGroup.Wallpaper.isEmpty()) {
                                // The wallpaper becomes a full address: the server's base HTTP
                                // address, the wallpapers path, the file name, and a connectorId
                                // query set to this connector's serviceId. An empty or null server
                                // wallpaper leaves the current value untouched.
                                g.Wallpaper = hgControl.getHgBaseHttpAddress() + "/hg/html/images/wallpapers/" + serverGroup.Wallpaper + "?connectorId=" + settings.serviceId;
                            }
                            groupExists = true;
                            break;
                        }
                    }

                    // A group created here gets only a name and an optional wallpaper; no modules
                    // are added to it at this point.
                    if (!groupExists) {
                        // create group
                        com.lorbefen.homegenie.core.data.Group currentGroup = new com.lorbefen.homegenie.core.data.Group();
                        currentGroup.Name = serverGroup.Name;
                        // update wallpaper if any
                        if (serverGroup.Wallpaper != null && !serverGroup.Wallpaper.isEmpty()) {
                            currentGroup.Wallpaper = hgControl.getHgBaseHttpAddress() + "/hg/html/images/wallpapers/" + serverGroup.Wallpaper + "?connectorId=" + settings.serviceId;
                        }
                        hgGroups.add(currentGroup);
                    }
                }

                ((ConfigureActivity) getContext()).exitConfigure(settings, items);
            });

            // Select/Deselect all toggler
            Button toggleAllButton = rootView.findViewById(R.id.button_toggleall);
            // Works as a toggle on the whole list. If any item is selected, all are cleared;
            // otherwise all are selected. For example, with 2 of 5 selected, one press clears all
            // 5 and the next selects all 5.
            toggleAllButton.setOnClickListener(view -> {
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

            // create a list item for each module for each group GroupModuleItem
            items = new ArrayList<>();
            // The position of the server group, passed to each item built from it. It advances
            // even for groups whose modules are all filtered out.
            int groupIndex = 0;
            // The groups already stored on the device, used only to restore earlier selection
            // states.
            ArrayList<com.lorbefen.homegenie.core.data.Group> hgGroups = StorageHelper.loadGroups(getContext());
            String serviceId = settings.serviceId;
            // Found because the connection step registered the connector under this serviceId
            // before showing this fragment.
            ServiceConnector connector = HomeGenieManager.getInstance().getConnector(serviceId);
            for (Group g : hgControl.getGroups()) {
                for (Module m : g.Modules) {
                    if (m == null) continue;
                    com.lorbefen.homegenie.core.data.Module module = new com.lorbefen.homegenie.core.data.Module();
                    module.Name = m.Name;
                    module.Domain = m.Domain;
                    module.Address = m.Address;
                    module.Description = m.Description;
                    module.DeviceType = m.DeviceType;
                    module.setProviderId(serviceId);
                    module.setConnector(connector);
                    for (ModuleParameter p : m.Properties) {
                        // Copies each property's value, update time and description onto the core
                        // module.
                        module.setParameter(p.Name, p.Value, p.UpdateTime).Description = p.Description;
                    }
                    // Modules that are neither runnable programs nor a supported type (type 0) are
                    // skipped and only logged.
                    if (HomeGenieHelper.isRunnableProgram(module) || HomeGenieHelper.getSupportedType(module) != 0) {
                        ServerModuleListAdapter.GroupModuleItem moduleItem = new ServerModuleListAdapter.GroupModuleItem(groupIndex, g.Name, module);
                        // restore selection state
                        try {

                            ServerModuleListAdapter.checkGroupModuleSelected(serviceId, moduleItem, hgGroups);

                        } catch (Exception eGroup) {
                            // Any failure while restoring replaces the stored groups with an empty
                            // list, so this item and every later one are checked against no stored
                            // groups.
                            hgGroups = new ArrayList<>();
                        }
                        items.add(moduleItem);
                    } else {
                        Log.d("CfgModulesFragment", "NULL OR UNSUPPORTED MODULE FOUND!!!");
                    }
                }
                groupIndex++;
            }

            // A single listed module is preselected.
            if (items.size() == 1) {
                items.get(0).setSelected(true);
            }

            StickyListHeadersListView stickyList = rootView.findViewById(R.id.modules);
            modulesAdapter = new ServerModuleListAdapter(rootView.getContext(), R.layout.row_hgserver_server_modulelist_item, items);
            modulesAdapter.setSettings(settings);
            stickyList.setAdapter(modulesAdapter);

            // The shadow gap is shown only when the list has at least one item.
            if (items.size() > 0) rootView.findViewById(R.id.shadow_gap).setVisibility(View.VISIBLE);
        }

        checkSelection();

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
        // Only the settings are saved; the Control cannot go into the Bundle.
        outState.putSerializable("settings", settings);
    }

    /**
     * Must be called before the fragment's view is created, since onCreateView reads both
     * hgControl and settings.
     */
    public void setSettings(Control hgControl, Settings.ConnectorSettings settings) {
        // The Control cannot go in the saved state, so the instance is kept when the activity is
        // recreated (e.g. on rotation).
        setRetainInstance(true);
        this.hgControl = hgControl;
        this.settings = settings;
    }
}
