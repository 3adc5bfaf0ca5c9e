/*
 * Builds a list of the UPnP services that the connector has discovered and lets the user pick
 * which of them become modules. When the view is first created, it reads the connector settings
 * from its arguments and asks HomeGenieManager for the UpnpMediaController named by
 * settings.serviceId. Each AVTransport or ContentDirectory service becomes a Module under the
 * "UPnP/DLNA" group, marked as selected when the stored groups already hold it. The Done button
 * requires at least one selection and then passes the settings and items to
 * ConfigureActivity.exitConfigure. The toggle button either selects every item or clears every
 * item.
 */
package com.lorbefen.homegenieplus.connectors.upnp.mediaserver;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.UpnpMediaController;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.Settings;
import com.lorbefen.homegenie.core.utility.StorageHelper;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.connectors.homegenie.adapters.ServerModuleListAdapter;

import java.util.ArrayList;

import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.meta.Service;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ConfigureModulesFragment extends Fragment {
    private static final String ROOT_GROUP_NAME = "UPnP/DLNA";

    /**
     * Kept across onCreateView calls, so the list is built once per fragment instance and later
     * calls return the same view.
     */
    private View rootView;
    private Settings.ConnectorSettings settings;
    private ServerModuleListAdapter modulesAdapter;
    /**
     * The same list is passed to the adapter and read or changed by both button listeners.
     */
    private ArrayList<ServerModuleListAdapter.GroupModuleItem> items;

    public ConfigureModulesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Settings restored here are only kept when rootView already exists; on a first build the
        // arguments below overwrite them.
        if (savedInstanceState != null)
        {
            settings = (Settings.ConnectorSettings) savedInstanceState.getSerializable("settings");
        }

        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_homegenie_configure_modules, container, false);

            Bundle bundle = getArguments();
            if (bundle != null && bundle.containsKey("settings")) {
                settings = (Settings.ConnectorSettings) bundle.getSerializable("settings");
            } else {
                // Without a "settings" argument an empty settings object is used, and its
                // serviceId then chooses the connector below.
                settings = new Settings.ConnectorSettings();
            }

            Button done = rootView.findViewById(R.id.done);
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Check for selected module
                    int selCnt = 0;
                    for (ServerModuleListAdapter.GroupModuleItem gmItem : items) {
                        // Separator rows are not counted, so a list that holds only separators
                        // counts as nothing selected.
                        if (!gmItem.getModule().Domain.equals("HomeGenie.UI.Separator") && gmItem.getSelected())
                            selCnt++;
                    }

                    if (selCnt == 0) {
                        Toast.makeText(ConfigureModulesFragment.this.getContext(), "At least one module have to be selected in order to proceed.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    ((ConfigureActivity) ConfigureModulesFragment.this.getContext()).exitConfigure(settings, items);
                }
            });

            Button toggleAllButton = rootView.findViewById(R.id.button_toggleall);
            toggleAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If any item is selected, every item is cleared; otherwise every item is
                    // selected. For example, 1 of 3 selected leads to all 3 cleared, and 0 of 3
                    // selected leads to all 3 selected.
                    boolean anySelected = false;
                    for (ServerModuleListAdapter.GroupModuleItem gmItem : items) {
                        if (gmItem.getSelected()) {
                            anySelected = true;
                            break;
                        }
                    }
                    for (ServerModuleListAdapter.GroupModuleItem gmItem : items) {
                        gmItem.setSelected(!anySelected);
                    }
                    // Redraws the rows so they show the new selection state.
                    modulesAdapter.notifyDataSetChanged();
                }
            });

            if (items == null)
                items = new ArrayList<>();

            // Load known modules groups mapping
            ArrayList<Group> allGroups = StorageHelper.loadGroups(getContext());

            String connectorProviderId = settings.serviceId;
            // The connector registered under serviceId must be an UpnpMediaController, or the cast
            // throws.
            UpnpMediaController connector = (UpnpMediaController) HomeGenieManager.getInstance().getConnector(connectorProviderId);

            // Recover modules from UPnP handler
            ArrayList<Module> foundModules = new ArrayList<>();
            if (connector.getServices() != null)
            {
                for (Service service : connector.getServices())
                {
                    // An empty string means no friendly name was found, and the module name then
                    // falls back to a default for its service type.
                    String friendlyName = "";
                    if (service.getDevice() != null)
                    {
                        if (((RemoteDevice)service.getDevice()).getDetails() != null && ((RemoteDevice)service.getDevice()).getDetails().getFriendlyName() != null)
                            friendlyName = ((RemoteDevice)service.getDevice()).getDetails().getFriendlyName();
                    }
                    // The address joins the service id and the device UDN, so the same service
                    // type on two devices gives two different addresses.
                    String serviceId = service.getServiceId().getId() + ":" + ((RemoteDevice)service.getDevice()).getIdentity().getUdn().getIdentifierString();
                    // Only these two service types become modules; every other type is just
                    // logged.
                    switch (service.getServiceType().getType())
                    {
                        case "AVTransport":
                        {
                            Module module = new Module();
                            module.Domain = "HomeAutomation.Upnp";
                            module.Address = serviceId;
                            module.Name = (!friendlyName.isEmpty() ? friendlyName : "Media Player");
                            // A media player is stored as a MediaReceiver with the mediareceiver
                            // widget, and a server is stored as a MediaTransmitter with the
                            // mediaserver widget.
                            module.DeviceType = "MediaReceiver";
                            foundModules.add(module);

                            // widget used to display the module
                            module.setParameter("Widget.DisplayModule", "homegenie/generic/mediareceiver");

                            module.setProviderId(connectorProviderId);
                            module.setConnector(connector);

                            break;
                        }
                        case "ContentDirectory":
                        {
                            Module module = new Module();
                            module.Domain = "HomeAutomation.Upnp";
                            module.Address = serviceId;
                            module.Name = (!friendlyName.isEmpty() ? friendlyName : "Media Server");
                            module.DeviceType = "MediaTransmitter";
                            foundModules.add(module);

                            // widget used to display the module
                            module.setParameter("Widget.DisplayModule", "homegenie/generic/mediaserver");

                            module.setProviderId(connectorProviderId);
                            module.setConnector(connector);
                            break;
                        }
                    }
                    Log.d("UPNP", service.getServiceType().getType());
                }
            }

            for(Module module : foundModules)
            {
                // Every discovered module goes into the one root group with id 0.
                ServerModuleListAdapter.GroupModuleItem item = new ServerModuleListAdapter.GroupModuleItem(0L, ROOT_GROUP_NAME, module );
                ServerModuleListAdapter.checkGroupModuleSelected(connectorProviderId, item, allGroups);
                items.add( item );
            }

            // Select the module if it is the only one found
            if (items.size() == 1)
                items.get(0).setSelected(true);

            StickyListHeadersListView modulesListView = rootView.findViewById(R.id.modules);
            modulesAdapter = new ServerModuleListAdapter(rootView.getContext(), R.layout.row_hgserver_server_modulelist_item, items);
            modulesAdapter.setSettings(settings);
            modulesListView.setAdapter(modulesAdapter);

            // The shadow gap is shown only when the list has at least one row.
            if (items.size() > 0) {
                rootView.findViewById(R.id.shadow_gap).setVisibility(View.VISIBLE);
            }

        }

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the settings so that the check at the top of onCreateView can read them back.
        savedInstanceState.putSerializable("settings", settings);
    }

    public void setSettings(Settings.ConnectorSettings settings) {
        this.settings = settings;
    }

}
