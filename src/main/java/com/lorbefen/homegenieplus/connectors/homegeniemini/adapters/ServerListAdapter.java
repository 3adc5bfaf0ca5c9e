/*
 * Supplies rows for a list of servers, each showing a name and an address. New servers are
 * inserted at the top, and the list refreshes at once. Rows are reused when possible, and each row
 * is tagged with its ServerItem so click handlers can read the server from the view.
 */
package com.lorbefen.homegenieplus.connectors.homegeniemini.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorbefen.homegenieplus.R;

import java.util.ArrayList;

public class ServerListAdapter
    extends ArrayAdapter<ServerListAdapter.ServerItem>
{
    /**
     * The same list given to ArrayAdapter, so changes made through this reference are the
     * adapter's own data.
     */
    private ArrayList<ServerItem> serverItems;

    public ServerListAdapter(Context context, int textViewResourceId, ArrayList<ServerItem> objects)
    {
        super(context, textViewResourceId, objects);
        serverItems = objects;
    }

    public void addServerItem(String serverName, String serverAddress)
    {
        // Index 0 puts the newest server first; notifyDataSetChanged redraws the list with it.
        serverItems.add(0, new ServerItem(serverName, serverAddress));
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        // Inflates only when there is no recycled row to reuse.
        if (v == null) {
            LayoutInflater vi  = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.row_hgserver_server_select_item, null);
        }
        TextView name = v.findViewById(R.id.name);
        TextView address = v.findViewById(R.id.address);
        ServerItem item = getItem(position);
        name.setText(item.getServerName());
        address.setText(item.getServerAddress());
        // The row carries its item, so a click listener can get the name and address from the
        // view.
        v.setTag(item);
        return v;
    }

    public static class ServerItem
    {
        private String serverName;
        private String serverAddress;

        public ServerItem(String name, String address)
        {
            this.serverName = name;
            this.serverAddress = address;
        }

        public String getServerAddress()
        {
            return this.serverAddress;
        }
        public String getServerName()
        {
            return this.serverName;
        }
    }
}
