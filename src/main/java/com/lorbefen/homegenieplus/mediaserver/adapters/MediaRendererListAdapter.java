/*
 * Lists media renderer modules, showing each renderer's name, what it is currently playing, and a
 * check mark on the selected row. It keeps its own list and overrides getCount and getItem to read
 * it, so the ArrayAdapter's built-in list, which the constructor leaves empty, is not used.
 * setData and setSelected both redraw the list. Row 0 is handled differently from the others
 * because it never gets status text.
 */
package com.lorbefen.homegenieplus.mediaserver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.mediaserver.AvMediaItem;
import com.lorbefen.homegenieplus.utility.HomeGenieHelper;
import com.google.gson.Gson;

import java.util.ArrayList;

public class MediaRendererListAdapter extends ArrayAdapter<Module>
{
    private ArrayList<Module> renderers = new ArrayList<>();
    /**
     * Position of the checked row. It starts at 0 and is not checked against the list size.
     */
    private int selectedItem = 0;

    public MediaRendererListAdapter(@NonNull Context context, int resource)
    {
        super(context, resource);
    }

    public void setData(ArrayList<Module> data)
    {
        renderers = data;
        notifyDataSetChanged();
    }

    public void setSelected(int index)
    {
        selectedItem = index;
        notifyDataSetChanged();
    }

    public int getSelected()
    {
        return selectedItem;
    }

    @Override
    public int getCount() {
        return renderers.size();
    }

    @Nullable
    @Override
    public Module getItem(int position) {
        return renderers.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // assign the view we are converting to a local variable
        View view = convertView;

        // first check to see if the view is null. if so, we have to inflate it.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row is reused when one is passed in; otherwise a new one is inflated without
        // attaching it to a parent.
        if (view == null) {
            view = inflater.inflate(R.layout.row_media_renderer_item, null);
        }

        TextView rendererName = view.findViewById(R.id.field_name);
        TextView rendererStatus = view.findViewById(R.id.field_status);

        Module renderer = renderers.get(position);

        // Uses the UPnP.FriendlyName parameter when the module has one, otherwise the module's
        // display name.
        rendererName.setText(HomeGenieHelper.getParameterValueOrDefault(renderer, "UPnP.FriendlyName", renderer.getDisplayName()));
        // Cleared first because a recycled row may still show an earlier renderer's status.
        rendererStatus.setText("");

        // Position 0 keeps an empty status. Every other row shows the title of the media item
        // stored as JSON in Widget.State.MediaItem.
        if (position > 0) {
            String currentItemJson = HomeGenieHelper.getParameterValueOrDefault(renderer, "Widget.State.MediaItem", "");
            try {
                // Any exception is caught below: malformed JSON, or a null result when the
                // parameter falls back to the blank default and reading Title fails. In both cases
                // the row shows "No media present".
                AvMediaItem mediaItem =  new Gson().fromJson(currentItemJson, AvMediaItem.class);
                rendererStatus.setText(mediaItem.Title);
            } catch (Exception e) {
                rendererStatus.setText("No media present");
            }
        }

        // Only the selected row gets the check icon at its end; the else branch removes it from
        // recycled rows.
        if (selectedItem == position) {
            rendererName.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ic_check_yellow_800_24dp, 0);
        } else {
            rendererName.setCompoundDrawablesWithIntrinsicBounds(0,0, 0, 0);
        }

        return view;
    }

}
