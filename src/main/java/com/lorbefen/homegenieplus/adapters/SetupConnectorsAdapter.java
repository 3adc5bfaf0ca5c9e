/*
 * Shows the configured service connectors in a list widget, one row per ConnectionItem wrapping a
 * ServiceConnector. getView fills each row with the name, address and description, a status line
 * built from the module count and the enabled flag, and a logo chosen by the connector's common
 * name. It also attaches a popup menu whose edit, enable, disable and delete actions go to the
 * callback set through setConnectionSelectCallback. Rows for local service connectors stay in the
 * data but are hidden. setItems replaces the whole content in order and refreshes the list.
 */
package com.lorbefen.homegenieplus.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;

import com.lorbefen.homegenie.core.connectors.LocalServiceConnector;
import com.lorbefen.homegenie.core.connectors.api.ServiceConnector;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.utility.Util;

import java.util.ArrayList;

public class SetupConnectorsAdapter extends ArrayAdapter<SetupConnectorsAdapter.ConnectionItem> {

    /**
     * A thin wrapper that lets the getters supply display fallbacks without altering the
     * connector.
     */
    public static class ConnectionItem {
        private ServiceConnector connector;

        public ConnectionItem(ServiceConnector connector) {
            this.connector = connector;
        }

        public  ServiceConnector getConnector() {
            return connector;
        }

        /**
         * When the connector's name is null or empty, the title falls back to the serviceId from
         * its settings.
         */
        public String getName() {
            String name = getConnector().getName();
            if (name == null || name.isEmpty()) {
                name = getConnector().getSettings().serviceId;
            }
            return name;
        }
        public String getAddress() {
            return getConnector().getAddress();
        }
        /**
         * A null or empty description is replaced by the connector's simple class name. A
         * LocalServiceConnector, for example, would read "LocalServiceConnector".
         */
        public String getDescription() {
            String description = getConnector().getDescription();
            if (description == null || description.isEmpty()) {
                description = getConnector().getClass().getSimpleName();
            }
            return description;
        }
    }

    public interface ConnectionItemActionCallback {
        void onConnectionEdit(ConnectionItem connectionItem);
        void onConnectionEnable(ConnectionItem connectionItem);
        void onConnectionDisable(ConnectionItem connectionItem);
        void onConnectionDelete(ConnectionItem connectionItem);
    }

    /**
     * This stays null until setConnectionSelectCallback runs, and until then menu picks do
     * nothing.
     */
    private ConnectionItemActionCallback actionCallback;

    public SetupConnectorsAdapter(Context context, int resource, ArrayList<ConnectionItem> objects) {
        super(context, resource, objects);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ConnectionItem connectionItem = getItem(position);

        // A recycled convertView is reused as it is. Every visible property below is set again on
        // each call, so nothing from the previous item leaks through.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_connectors_connection_item, null);
        }

        // hide the local service connector
        if (connectionItem != null && connectionItem.getConnector() instanceof LocalServiceConnector) {
            convertView.setVisibility(View.GONE);
            return convertView;
        }

        // This reset is needed because a recycled view may have been hidden earlier for a local
        // connector.
        convertView.setVisibility(View.VISIBLE);

        TextView textViewTitle       = convertView.findViewById(R.id.title);
        TextView textViewAddress     = convertView.findViewById(R.id.address);
        TextView textViewDescription = convertView.findViewById(R.id.description);
        TextView textViewStatus      = convertView.findViewById(R.id.status_text);
        ImageView statusImage        = convertView.findViewById(R.id.status_image);
        ImageView logoImage          = convertView.findViewById(R.id.logo_image);

        textViewTitle.setText(connectionItem.getName());
        textViewAddress.setText(connectionItem.getAddress());
        textViewDescription.setText(connectionItem.getDescription());

        // An empty module list reads as not configured, whatever the enabled flag says. Otherwise
        // the count is spelled out: 1 gives "1 module.", 3 gives "3 modules.", and a disabled
        // connector with 3 modules shows "disabled, 3 modules." with the red icon.
        if(connectionItem.getConnector().getModules().isEmpty()) {
            textViewStatus.setText(R.string.connector_not_configured);
            statusImage.setImageResource(R.drawable.ic_warning_yellow_800_24dp);
        } else {
            int modulesCount = connectionItem.getConnector().getModules().size();
            String status = modulesCount + " module" + (modulesCount!=1?"s":"") + ".";
            if (connectionItem.getConnector().isEnabled()) {
                statusImage.setImageResource(R.drawable.ic_check_green_500_24dp);
                textViewStatus.setText(status);
            } else {
                statusImage.setImageResource(R.drawable.ic_clear_red_800_24dp);
                textViewStatus.setText("disabled, " + status);
            }
        }

        View itemContainer = convertView.findViewById(R.id.item_container);

        // A new popup is built on every getView call and anchored on the item container. Its
        // listener captures this row's ConnectionItem.
        PopupMenu popupMenu = new PopupMenu(getContext(), itemContainer);
        popupMenu.setGravity(Gravity.CENTER);
        Util.setForceShowIcons(popupMenu);
        popupMenu.getMenuInflater().inflate(R.menu.menu_connector_item_options, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(item -> {
            if (actionCallback != null) {
                // The callback is checked for null on each pick, so a callback set after binding
                // still receives the picks. Menu ids not listed here are ignored.
                switch (item.getItemId()) {
                    case R.id.action_edit:
                        this.actionCallback.onConnectionEdit(connectionItem);
                        break;
                    case R.id.action_enable:
                        this.actionCallback.onConnectionEnable(connectionItem);
                        break;
                    case R.id.action_disable:
                        this.actionCallback.onConnectionDisable(connectionItem);
                        break;
                    case R.id.action_delete:
                        this.actionCallback.onConnectionDelete(connectionItem);
                        break;
                 }
            }
            return true;
        });

        // The enable and disable entries are toggled at tap time, so the menu follows the
        // connector's current state even if that state changed after the row was bound. Exactly
        // one of the two entries is visible.
        convertView.setOnClickListener((View v) -> {
            if (connectionItem.getConnector().isEnabled()) {
                popupMenu.getMenu().findItem(R.id.action_enable).setVisible(false);
                popupMenu.getMenu().findItem(R.id.action_disable).setVisible(true);
            } else {
                popupMenu.getMenu().findItem(R.id.action_disable).setVisible(false);
                popupMenu.getMenu().findItem(R.id.action_enable).setVisible(true);
            }
            popupMenu.show();
        });

        // Each of the three known common names gets its own logo. Any other name gets the generic
        // wireless icon, which is always set so that a recycled row drops its old logo.
        switch (connectionItem.getConnector().getCommonName()) {
            case "upnp.mediaserver":
                logoImage.setImageResource(R.drawable.upnpdlna_logo);
                break;
            case "homegenie":
                logoImage.setImageResource(R.drawable.homegenie_yot);
                break;
            case "homegeniemini":
                logoImage.setImageResource(R.drawable.homegenie_mini_esp);
                break;
            default:
                logoImage.setImageResource(R.drawable.ic_wifi_tethering_white_48dp);
                break;
        }

        return convertView;
    }

    /**
     * Sets the receiver for all four menu actions. Passing null turns the menu picks into no-ops.
     */
    public void setConnectionSelectCallback(ConnectionItemActionCallback actionCallback) {
        this.actionCallback = actionCallback;
    }

    /**
     * Rebuilds the backing list in the order given by inserting each entry at its own index. An
     * empty argument leaves the adapter empty, and the closing notifyDataSetChanged refreshes the
     * list view.
     */
    public void setItems(ArrayList<ConnectionItem> items) {
        clear();
        for (int i=0; i < items.size(); i++) {
            insert(items.get(i), i);
        }
        notifyDataSetChanged();
    }

}
