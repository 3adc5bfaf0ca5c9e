/*
 * Shows discovered connections as rows with name, address, description and a checkbox that writes
 * straight into the item's selected flag. A row whose item has a class type is fully opaque, and a
 * tap on it toggles the checkbox and then reports the item to the registered listener. A row with
 * no class type is dimmed, and a tap on it opens a confirm dialog that offers to send a feature
 * request by email. hasSelectedItems scans the items so a caller can tell whether anything was
 * picked.
 */
package com.lorbefen.homegenieplus.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.utility.Util;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class DiscoveryListAdapter extends ArrayAdapter<DiscoveryListAdapter.ConnectionItem>
{
    /**
     * May be null, in which case a tap on a supported row only toggles its checkbox.
     */
    private ItemClickListener listener;

    public interface ItemClickListener
    {
        void onItemClick(ConnectionItem connectionItem);
    }

    /**
     * Holds one discovered connection. A null classType marks it as unsupported, which dims its
     * row and turns a tap into the feature-request dialog.
     */
    public static class ConnectionItem
    {
        private String name;
        private String address;
        private String description;
        private String identifier;
        /**
         * False until the row checkbox changes it; nothing else writes this flag.
         */
        private boolean selected;

        private Type classType;

        public ConnectionItem(String aName, String anAddress, String aDescription, String aIdentifier, Type type) {
            this.name = aName;
            this.address = anAddress;
            this.description = aDescription;
            this.identifier = aIdentifier;
            this.classType = type;
        }

        public boolean isSelected() {
            return selected;
        }

        public Type getClassType() {
            return classType;
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

        public String getDescription() {
            return description;
        }

        public String getIdentifier() {
            return identifier;
        }
    }

    public DiscoveryListAdapter(Context context, int resource, ArrayList<ConnectionItem> items) {
        super(context, resource, items);
    }

    public void addServerItem(ConnectionItem item) {
        // Inserting at index 0 puts each newly added server at the top of the list.
        insert(item, 0);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ConnectionItem item = getItem(position);

        // Rows are recycled, so a view is inflated only when none is passed in. Every value and
        // listener below is set again on each call.
        if (convertView == null) {
            convertView = vi.inflate(R.layout.row_discovery_connection_select_item, null);
        }

        final View view = convertView;

        TextView nameField = convertView.findViewById(R.id.name);
        TextView addressField = convertView.findViewById(R.id.address);
        TextView descriptionField = convertView.findViewById(R.id.description);

        CheckBox selectedField = convertView.findViewById(R.id.checkbox_select);

        // The listener is replaced before setChecked. Otherwise restoring this row's state would
        // fire the previous item's listener and overwrite that item's flag.
        selectedField.setOnCheckedChangeListener((compoundButton, isChecked) -> item.selected = isChecked);
        selectedField.setChecked(item.isSelected());

        nameField.setText(item.getName());
        addressField.setText(item.getAddress());
        descriptionField.setText(item.getDescription());

        // On a supported row the tap flips the checkbox, whose listener updates the item before
        // the click listener hears of it.
        convertView.setOnClickListener((v) -> {
            if (item.getClassType() != null) {
                selectedField.setChecked(!selectedField.isChecked());
                if (DiscoveryListAdapter.this.listener != null) DiscoveryListAdapter.this.listener.onItemClick(item);
            }else{
                // On confirm, an ACTION_SEND intent with a fixed subject and an empty body goes
                // through a chooser. Cancel does nothing.
                Util.showConfirmRequester((AppCompatActivity) view.getContext(),
                        view.getContext().getString(R.string.connectors_popup_not_supported),
                        view.getContext().getString(R.string.connectors_popup_submit_feature_request_message),
                        new Util.ConfirmRequesterListener() {
                            @Override
                            public void onRequesterConfirm() {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/email");
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@company.example" });
                                intent.putExtra(Intent.EXTRA_SUBJECT, "HomeGenie Panel feature request");
                                intent.putExtra(Intent.EXTRA_TEXT, "");
                                view.getContext().startActivity(Intent.createChooser(intent, DiscoveryListAdapter.this.getContext().getString(R.string.send_feature_request)));
                            }

                            @Override
                            public void onRequesterCancel() {

                            }
                        });
            }
        });

        // Half opacity marks the rows whose tap cannot select them.
        convertView.setAlpha(item.getClassType() != null ? 1.0F : 0.5F);

        return convertView;
    }

    public boolean hasSelectedItems() {
        // Null entries are skipped, and the scan returns true at the first selected item.
        for (int i = 0; i < this.getCount(); i++) {
            ConnectionItem connectionItem = getItem(i);
            if (connectionItem != null && connectionItem.isSelected()) return true;
        }
        return false;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }
}
