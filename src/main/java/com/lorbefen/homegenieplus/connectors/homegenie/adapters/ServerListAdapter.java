/*
 * Adapts a list of named server addresses for display, one row per entry showing its name and
 * address. The list passed to the constructor is kept as serverItems and is also the
 * ArrayAdapter's backing list. So addServerItem inserts straight into it and refreshes the view.
 * Each row carries its ServerItem as the view tag so click handlers can read the entry back.
 */
package com.lorbefen.homegenieplus.connectors.homegenie.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorbefen.homegenieplus.R;

import java.util.ArrayList;

public class ServerListAdapter extends ArrayAdapter<ServerListAdapter.ServerItem> {

    private ArrayList<ServerItem> serverItems;

    public ServerListAdapter(@NonNull Context context, int resource, @NonNull ArrayList<ServerItem> objects) {
        super(context, resource, objects);

        serverItems = objects;

    }


    /**
     * Immutable pair of display name and address, both set only in the constructor.
     */
    public static class ServerItem {

        private String serverName;
        private String serverAddress;

        public ServerItem(String serverName, String serverAddress) {

            this.serverName = serverName;
            this.serverAddress = serverAddress;
        }

        public String getServerAddress() {
            return serverAddress;
        }

        public String getServerName() {
            return serverName;
        }
    }

    public void addServerItem(String serverName, String serverAddress) {
        // Inserting at index 0 puts the newest server first; adding C to [A, B] gives [C, A, B].
        serverItems.add(0, new ServerItem(serverName, serverAddress));

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
        LayoutInflater serverListInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the server item row layout

        View rowView = view;

        // Only a null view triggers inflation; a recycled row is reused, and its texts and tag are
        // overwritten on every bind so no stale entry remains.
        if (view == null) {
            rowView = serverListInflater.inflate(R.layout.row_hgserver_server_select_item, null);
        }

        TextView title = rowView.findViewById(R.id.name);
        TextView description = rowView.findViewById(R.id.address);
        ServerItem serverItem = getItem(position);

        title.setText(serverItem.getServerName());
        description.setText(serverItem.getServerAddress());
        rowView.setTag(serverItem);

        return rowView;
    }
}
