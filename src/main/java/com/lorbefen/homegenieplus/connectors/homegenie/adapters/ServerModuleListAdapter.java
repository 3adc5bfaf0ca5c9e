/*
 * Lists server modules under sticky group headers, each entry pairing a module with its group id,
 * group name and a selection flag. Tapping a row flips that entry's flag, and the header's toggle
 * button selects or clears every entry of the group at once. checkGroupModuleSelected can preset
 * flags from groups already stored, so modules chosen before start checked. The list given to the
 * constructor is both the ArrayAdapter's data and groupModulesItems, which the header and row code
 * index by position.
 */
package com.lorbefen.homegenieplus.connectors.homegenie.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.Settings;
import com.lorbefen.homegenieplus.R;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ServerModuleListAdapter extends ArrayAdapter<ServerModuleListAdapter.GroupModuleItem> implements StickyListHeadersAdapter {

    private ArrayList<ServerModuleListAdapter.GroupModuleItem> groupModulesItems;

    private Settings.ConnectorSettings settings;

    public ServerModuleListAdapter(@NonNull Context context, int resource, @NonNull ArrayList<ServerModuleListAdapter.GroupModuleItem> objects) {
        super(context, resource, objects);

        groupModulesItems = objects;

    }

    /**
     * Selection starts false and changes only through setSelected or toggleSelected.
     */
    public static class GroupModuleItem {

        private long groupId;
        private String group;
        private Module module;
        private boolean isSelected;

        public GroupModuleItem(long groupId, String group, Module module) {

            this.groupId = groupId;
            this.group = group;
            this.module = module;
        }

        public long getGroupId() {
            return groupId;
        }

        public Module getModule() {
            return module;
        }

        public String getModuleGroup() {
            return group;
        }

        public boolean getSelected() {
            return isSelected;
        }

        public void setSelected(boolean val) {
            isSelected = val;
        }

        public void toggleSelected() {
            isSelected = !isSelected;
        }
    }

    /**
     * Marks the item selected if a stored group with the same name holds a module with the same
     * provider id, Domain and Address. It only ever sets true, so an earlier selection is never
     * cleared.
     */
    public static void checkGroupModuleSelected(String providerId, ServerModuleListAdapter.GroupModuleItem item, ArrayList<Group> homegenieGroups) {

        Module mod = item.getModule();

        for (Group grp : homegenieGroups) {

            // Groups are matched by name, not id, and the outer loop keeps scanning, so several
            // stored groups with the same name are each checked.
            if (item.getModuleGroup().equals(grp.Name)) {

                for (Module m : grp.Modules) {

                    if (providerId.equals(m.getProviderId())
                            && mod.Domain.equals(m.Domain)
                            && mod.Address.equals(m.Address)) {

                        item.setSelected(true);
                        // Leaves only the inner loop; once set, the flag stays true whatever the
                        // remaining groups hold.
                        break;
                    }
                }
            }
        }
    }

    /**
     * The sticky-headers list draws one header per run of consecutive rows sharing this id, so
     * items of one group need to be adjacent.
     */
    @Override
    public long getHeaderId(int pos) {
        return groupModulesItems.get(pos).getGroupId();
    }

    @Override
    public View getHeaderView(int pos, View view, ViewGroup parent) {

        LayoutInflater serverListInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = view;

        ServerModuleListAdapter.GroupModuleItem item = groupModulesItems.get(pos);

        if (view == null) {
            rowView = serverListInflater.inflate(R.layout.row_hgserver_server_modulelist_header, null);
        }

        TextView  text = rowView.findViewById(R.id.separator);
        text.setText(item.getModuleGroup());

        Button toggle = rowView.findViewById(R.id.toggle);
        // A new listener is set on each bind so a recycled header acts on the group of the row it
        // now heads.
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean someItemIsSel = false;
                long groupId = item.getGroupId();

                // First pass: find whether any item of this group is selected, stopping at the
                // first hit.
                for (GroupModuleItem i : groupModulesItems) {
                    if (i.getGroupId() == groupId && i.getSelected()) {
                        someItemIsSel = true;
                        break;
                    }
                }

                // Second pass: set every item of the group to the opposite state. One of three
                // checked clears all three, while none checked selects all three.
                for (GroupModuleItem i : groupModulesItems) {
                    if (i.getGroupId() == groupId) {
                        i.setSelected(!someItemIsSel);
                    }
                }
                // Redraws visible rows so their checkboxes show the changed flags.
                ServerModuleListAdapter.this.notifyDataSetChanged();
            }
        });

        return rowView;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
        LayoutInflater serverListInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the module item row layout

        View rowView = view;

        ServerModuleListAdapter.GroupModuleItem item = groupModulesItems.get(position);

        if (view == null) {
            rowView = serverListInflater.inflate(R.layout.row_hgserver_server_modulelist_item, null);
        }

        ImageView icon = rowView.findViewById(R.id.icon);
        // Clears any icon left from a recycled row, so modules that are neither separators nor
        // connected keep a blank image.
        icon.setImageURI(null);

        Module module = item.getModule();

        // Separator entries get a fixed label drawable instead of a module icon.
        if (module.Domain.equals("HomeGenie.UI.Separator")) {
            icon.setImageResource(R.drawable.ic_label_outline_pink_800_36dp);
        } else if (module.getConnector() != null) {
            icon.setImageURI(module.getIconUri(rowView.getContext()));
        }

        TextView title = rowView.findViewById(R.id.title);
        TextView description = rowView.findViewById(R.id.status);

        title.setText(module.getDisplayName());
        description.setText(module.getDisplayAddress());

        CheckBox checkbox = rowView.findViewById(R.id.checkbox);
        // The checkbox only mirrors the item's flag; it is reset on every bind so recycled rows
        // show the right state.
        checkbox.setChecked(item.getSelected());

        // The listener captures this bind's item, so a recycled row toggles its current entry. The
        // checkbox is updated directly without a full adapter refresh.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                item.toggleSelected();
                checkbox.setChecked(item.getSelected());
            }
        });

        return rowView;
    }

    public void setSettings(Settings.ConnectorSettings opts) {
        settings = opts;
    }
}
