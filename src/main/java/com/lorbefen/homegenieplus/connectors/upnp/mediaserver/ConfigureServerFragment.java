/*
 * Confirms a single, fixed media-server module without showing a discovery list. Settings come
 * from the "settings" argument when the view is first created. On confirm, connect builds a Module
 * whose address is the settings' SERVICE_ID value and wraps it as an already selected item in a
 * "DLNA" group. It then passes that item to ConfigureActivity.exitConfigure, which saves it and
 * closes the activity.
 */
package com.lorbefen.homegenieplus.connectors.upnp.mediaserver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.api.ServiceConnector;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.Settings;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.connectors.homegenie.adapters.ServerModuleListAdapter;

import java.util.ArrayList;

public class ConfigureServerFragment extends Fragment {
    private View rootView;
    private Handler handyHandler;
    private Button confirmButton;

    private Settings.ConnectorSettings settings;

    public ConfigureServerFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its listener are built once per fragment instance; later calls return the
        // same view.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_upnp_configure_mediaserver, container, false);
            handyHandler = new Handler(Looper.getMainLooper());

            confirmButton = rootView.findViewById(R.id.button_confirm);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    connect();
                }
            });

            // Load settings
            Bundle extras = getArguments();
            if (extras != null && extras.containsKey("settings")) {
                settings = (Settings.ConnectorSettings) extras.getSerializable("settings");
            } else {
                // Without arguments an empty settings object is used, so the serviceId and
                // SERVICE_ID read in connect come from it.
                settings = new Settings.ConnectorSettings();
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    private void connect()
    {
        // serviceId chooses the connector, while the separate SERVICE_ID setting becomes the
        // module address.
        String connectorProviderId = settings.serviceId;
        ServiceConnector connector = HomeGenieManager.getInstance().getConnector(connectorProviderId);

        // add module
        Module module = new Module();
        module.Domain = "HomeAutomation.Upnp";
        module.Address = settings.getString("SERVICE_ID");
        module.Name = "Media Server";

        // widget used to display the module
        module.setParameter("Widget.DisplayModule", "homegenie/generic/mediaserver");

        module.setProviderId(connectorProviderId);
        module.setConnector(connector);

        ServerModuleListAdapter.GroupModuleItem groupItem = new ServerModuleListAdapter.GroupModuleItem(0L, "DLNA", module);
        // Preselected because exitConfigure keeps only selected items; without this, nothing would
        // be saved.
        groupItem.setSelected(true);
        ArrayList<ServerModuleListAdapter.GroupModuleItem> result = new ArrayList<>();
        result.add(groupItem);
        ((ConfigureActivity) getActivity()).exitConfigure(settings, result);
    }
}
