/*
 * Shows a media-server module as one list row: the constructor finds the icon, title and status
 * views and makes the header open a separate media-server screen. The header click sends along
 * whichever module is bound at that moment. setData stores the data through the base class and
 * then redraws the row. Each observed parameter change is logged, and then a full redraw is posted
 * to the row's view. A redraw sets the title and icon, then fills the status text from the
 * "Status.Level" parameter through the inherited refreshActivityTime helper.
 */
package com.lorbefen.homegenieplus.adapters.widgets;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.ModuleRecyclerViewAdapter;
import com.lorbefen.homegenieplus.mediaserver.MediaServerActivity;

import java.util.Observable;

public class MediaServer extends ModuleRecyclerViewAdapter.BaseHolder {
    private final ImageView image;
    private final TextView title;
    private final TextView status;

    public MediaServer(View base) {
        super(base);

        image = base.findViewById(R.id.widget_image);
        title = base.findViewById(R.id.title);
        status = base.findViewById(R.id.status);

        // The listener reads data when the click happens, not when the holder is built, so a
        // recycled row opens the module it currently shows.
        base.findViewById(R.id.container_header).setOnClickListener((View view) -> {
            MainActivity mainActivity =  MainActivity.getInstance();
            // If MainActivity.getInstance() returns null, the tap does nothing.
            if(mainActivity != null) {
                Intent intent = new Intent(base.getContext(), MediaServerActivity.class);
                intent.putExtra("module", data.module);
                mainActivity.startActivity(intent);
                mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }

    public static MediaServer getHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_media_server, parent, false);
        return new MediaServer(v);
    }

    private void refresh() {
        title.setText(data.module.getDisplayName());
        image.setImageURI(data.module.getIconUri(itemView.getContext()));
        refreshStatus();
    }

    private void refreshStatus() {
        ModuleParameter param = data.module.getParameter("Status.Level");
        refreshActivityTime(status, param);
	    // When the module has a connector, the icon URI is set again after the status text;
	    // without one, only the assignment in refresh applies.
	    if (data.module.getConnector() != null) {
            image.setImageURI(data.module.getIconUri(itemView.getContext()));
	    }
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    @Override
    public void setData(ModuleRecyclerViewAdapter.HolderData data) {
        super.setData(data);
        refresh();
    }

    @Override
    public void update(Observable o, Object arg) {
        super.update(o, arg);

        // The cast requires every notification to carry a ModuleParameter; any other argument type
        // throws ClassCastException here.
        ModuleParameter updatedParam = (ModuleParameter)arg;
        // After logging, the redraw goes through itemView.post, so the view changes run on the UI
        // thread whichever thread sent the notification.
        Log.d(this.getClass().getSimpleName(), updatedParam.Name + " -> " + updatedParam.Value);
        // NOTE: if more parameters are involved in this widget, consider filtering them otherwise just update ui
        itemView.post(this::refresh);
    }
}
