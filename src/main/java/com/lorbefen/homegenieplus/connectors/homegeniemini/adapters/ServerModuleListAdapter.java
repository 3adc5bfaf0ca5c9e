/*
 * Supplies grouped module rows with checkboxes for a sticky-header list: one header per group and
 * one selectable row per module. The header ID of a position is its item's groupId, so adjacent
 * items with the same ID share a header. Selection lives in each GroupModuleItem, not in the
 * views. A row click toggles one item, and the header button selects or clears the whole group.
 * checkGroupModuleSelected pre-selects items whose module already exists in a group with the same
 * name for a given provider.
 */
package com.lorbefen.homegenieplus.connectors.homegeniemini.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.Settings;
import com.lorbefen.homegenieplus.R;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ServerModuleListAdapter
    extends ArrayAdapter<ServerModuleListAdapter.GroupModuleItem>
    implements StickyListHeadersAdapter
{

    private ArrayList<GroupModuleItem> groupModulesItems;
    private Settings.ConnectorSettings settings;

    public ServerModuleListAdapter(Context context, int textViewResourceId, ArrayList<GroupModuleItem> objects)
    {
        super(context, textViewResourceId, objects);
        // Keeps the list given to ArrayAdapter, so positions here match the adapter's own
        // positions.
        groupModulesItems = objects;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        LayoutInflater vi  = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The item at this position supplies the group name and ID that the header's button acts
        // on.
        final GroupModuleItem item = groupModulesItems.get(position);
        if (v == null) {
            v = vi.inflate(R.layout.row_hgserver_server_modulelist_header, null);
        }
        TextView moduleGroup = v.findViewById(R.id.separator);
        moduleGroup.setText(item.getModuleGroup());
        Button toggleSelectionAll = v.findViewById(R.id.toggle);
        // The listener is set again on every bind, so a reused header always acts on the group it
        // currently shows.
        toggleSelectionAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // first check if there is at least one item selected in this group
                boolean anySelectedInGroup = false;
                long groupId = item.getGroupId();
                // If even one module in the group is selected, the toggle clears the group;
                // otherwise it selects all. E.g. 3 modules with 1 selected all become unselected,
                // and 3 with none selected all become selected.
                for (GroupModuleItem itm : groupModulesItems) {
                    if (itm.getGroupId() == groupId && itm.getSelected()) {
                        anySelectedInGroup = true;
                        break;
                    }
                }
                // toggle 'checked' status for all modules in this group
                for (GroupModuleItem itm : groupModulesItems) {
                    if (itm.getGroupId() == groupId) {
                        itm.setSelected(!anySelectedInGroup);
                    }
                }
                // Redraws the rows so their checkboxes show the new selection.
                notifyDataSetChanged();
            }
        });
        return v;
    }

    @Override
    public long getHeaderId(int position)
    {
        // Items that share a groupId share one sticky header.
        return groupModulesItems.get(position).getGroupId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        LayoutInflater vi  = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final GroupModuleItem item = groupModulesItems.get(position);
        if (v == null) {
            v = vi.inflate(R.layout.row_hgserver_server_modulelist_item, null);
        }
        ImageView icon = v.findViewById(R.id.icon);
        // Clears any icon left on a reused row; separators get a fixed drawable, modules with a
        // connector get their icon URI, and any others stay blank.
        icon.setImageURI(null);
        Module mod = item.getModule();
        if (mod.Domain.equals("HomeGenie.UI.Separator")) {
            icon.setImageResource(R.drawable.ic_label_outline_pink_800_36dp);
        } else if (mod.getConnector() != null) {
            icon.setImageURI(mod.getIconUri(v.getContext()));
        }
        TextView name = v.findViewById(R.id.title);
        TextView address = v.findViewById(R.id.status);
        name.setText(mod.getDisplayName());
        address.setText(mod.getDisplayAddress());
        final CheckBox checkbox = v.findViewById(R.id.checkbox);
        // Set from the item on every bind, because a reused row may still show another module's
        // state.
        checkbox.setChecked(item.getSelected());
        v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Changes the model first, then updates the checkbox to match, so the state
                // survives row reuse.
                item.toggleSelected();
                checkbox.setChecked(item.getSelected());
            }
        });
        return v;
    }



    public void setSettings(Settings.ConnectorSettings settings)
    {
        this.settings = settings;
    }

    /**
     * An item is matched by group name, then by providerId, Domain and Address of a module in that
     * group. This only ever sets selection to true and never clears it. The break ends the scan of
     * one group only, so other groups with the same name are still checked.
     */
    public static void checkGroupModuleSelected(String providerId, GroupModuleItem item, ArrayList<Group> homegenieGroups)
    {
        // need to match groups & modules to check for updated item status
        Module modVirtual = item.getModule();

        for (Group group : homegenieGroups) {

            if (item.getModuleGroup().equals(group.Name)) {
                for (Module mod : group.Modules) {
                    if (providerId.equals(mod.getProviderId()) && modVirtual.Domain.equals(mod.Domain) && modVirtual.Address.equals(mod.Address)) {
                        item.setSelected(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Pairs a module with its group's ID and name, plus a selection flag that starts false.
     */
    public static class GroupModuleItem
    {
        private long groupId;
        private String group;
        private Module module;
        private boolean isSelected;

        public GroupModuleItem(long groupId, String moduleGroup, Module mod)
        {
            this.groupId = groupId;
            this.group = moduleGroup;
            this.module = mod;
        }

        public long getGroupId()
        {
            return groupId;
        }
        public Module getModule()
        {
            return this.module;
        }
        public String getModuleGroup()
        {
            return this.group;
        }
        public boolean getSelected()
        {
            return this.isSelected;
        }
        public void setSelected(boolean value)
        {
            isSelected = value;
        }
        public void toggleSelected()
        {
            isSelected = !isSelected;
        }
    }


}
