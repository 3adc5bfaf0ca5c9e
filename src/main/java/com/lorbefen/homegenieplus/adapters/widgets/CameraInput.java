/*
 * Shows a camera module's name, Status.Level activity time and icon, redrawn in full on every bind
 * and every parameter change. The header tap reads data.module when tapped and passes it in an
 * Intent to CameraActivity, which the MainActivity instance starts with a fade transition.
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
import com.lorbefen.homegenieplus.CameraActivity;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.ModuleRecyclerViewAdapter;

import java.util.Observable;

/**
 * Card for a camera input module. Tapping the header opens the camera screen for the module bound
 * at the time of the tap.
 */
public class CameraInput extends ModuleRecyclerViewAdapter.BaseHolder {
    private final ImageView image;
    private final TextView title;
    private final TextView status;

    public CameraInput(View base) {
        super(base);

        image = base.findViewById(R.id.widget_image);
        title = base.findViewById(R.id.title);
        status = base.findViewById(R.id.status);

        base.findViewById(R.id.container_header).setOnClickListener((View view) -> {
            MainActivity mainActivity = MainActivity.getInstance();
            // getInstance() can return null, and then the tap does nothing.
            if (mainActivity != null) {
                Intent intent = new Intent(base.getContext(), CameraActivity.class);
                // The module travels as an Intent extra, so putExtra accepts it only as a
                // Parcelable or Serializable value.
                intent.putExtra("module", data.module);
                mainActivity.startActivity(intent);
                // Replaces the default activity animation with a fade, for this start only.
                mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }

    public static CameraInput getHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_camera_input, parent, false);
        return new CameraInput(v);
    }

    private void refresh() {
        title.setText(data.module.getDisplayName());
        ModuleParameter param = data.module.getParameter("Status.Level");
        // The parameter itself is passed, not its UpdateTime as in Appliance, and it is null when
        // the module has no Status.Level.
        refreshActivityTime(status, param);
        if (data.module.getConnector() != null) {
            image.setImageURI(data.module.getIconUri(itemView.getContext()));
        }
    }

    @Override
    public void setData(ModuleRecyclerViewAdapter.HolderData data) {
        super.setData(data);
        // Runs on the caller's thread directly, unlike update, which posts to the view.
        refresh();
    }

    @Override
    public void update(Observable o, Object arg) {
        super.update(o, arg);
        // Every parameter change, whatever its name, ends in a full refresh; the argument is cast
        // as a ModuleParameter.
        ModuleParameter updatedParam = (ModuleParameter)arg;
        Log.d(this.getClass().getSimpleName(), updatedParam.Name + " -> " + updatedParam.Value);
        // Posted to the view's queue so the redraw runs on the UI thread.
        itemView.post(this::refresh);
    }
}
