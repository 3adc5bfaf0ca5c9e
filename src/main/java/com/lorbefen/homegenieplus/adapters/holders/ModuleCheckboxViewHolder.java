/*
 * Builds a module row that carries a selection checkbox, reusing the observing and refresh logic
 * of ModuleViewBaseHolder. The base constructor calls createModuleView here to inflate the row and
 * then triggers refresh, which calls this class's updateModuleView with the built view. Row taps
 * go to the click listener, and the checkbox is set from outside through setChecked. Because this
 * layout never assigns the base class's activity LED, the base blink step does nothing for these
 * rows.
 */
package com.lorbefen.homegenieplus.adapters.holders;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.utility.HomeGenieHelper;

public class ModuleCheckboxViewHolder extends ModuleViewBaseHolder {

    /**
     * Assigned inside createModuleView while the super constructor is still running; it has no
     * initializer, since an initializer would run afterwards and reset it.
     */
    private CheckBox selectCheckbox;

    public ModuleCheckboxViewHolder(@NonNull Context context, @NonNull com.lorbefen.homegenie.core.data.Module module, ModuleViewClickListener listener) {
        super(context, module, listener);
    }

    @Override
    public View createModuleView(Context context, com.lorbefen.homegenie.core.data.Module module) {

        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; ModuleListViewAdapter adds the view to its container
        // afterwards.
        View v = vi.inflate(R.layout.row_program_schedule_module_event_modulelist_item, null);

        // selection checkbox
        selectCheckbox = v.findViewById(R.id.checkbox);

        // item click
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(ModuleCheckboxViewHolder.this);
                }
            }
        });

        // checkbox state changed
        selectCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        // module label/name
        updateModuleView(v, module);

        return v;

    }

    /**
     * Can be called any time after construction, since the constructor always builds the view.
     */
    public void setChecked(boolean isSelected) {
        selectCheckbox.setChecked(isSelected);
    }

    @Override
    public void updateModuleView(View v, com.lorbefen.homegenie.core.data.Module module) {
        // module label
        TextView tt = v.findViewById(R.id.title);
        tt.setText(module.getDisplayName());
        TextView at = v.findViewById(R.id.subtitle);
        at.setText(module.getDisplayAddress());
        // module description
        TextView descriptionLabel = v.findViewById(R.id.description);
        // Modules without a connector get an empty description.
        descriptionLabel.setText(module.getConnector() != null ? module.getConnector().getName() : "");

        // module icon
        ImageView iv = v.findViewById(R.id.icon);
        iv.setImageURI(null);  // reset for reuse purpose
        // Separator entries show a label icon, and other modules show their connector icon; a
        // module with neither keeps the cleared image.
        if (module.Domain.equals("HomeGenie.UI.Separator")) {
            iv.setImageResource(R.drawable.ic_label_outline_pink_800_36dp);
        } else if (module.getConnector() != null ) {
            iv.setImageURI(module.getIconUri(v.getContext()));
        }
        for (ModuleParameter mp : module.Properties) {
            // Considers sensor, status, meter and status-widget values and raw receiver data, but
            // not battery level.
            if (!mp.Name.equals("Status.Battery") && (mp.Name.startsWith("Sensor.") || mp.Name.startsWith("Status.") || mp.Name.startsWith("Meter.") || mp.Name.startsWith("StatusWidget.") || mp.Name.equals("Receiver.RawData"))) {
                if (HomeGenieHelper.getParameterContext(v.getContext(), module, mp.Name, mp.Value).hasActiveStatus) {
                    iv.setBackgroundResource(R.drawable.circle_accent_animation);
                    AnimationDrawable frameAnimation = (AnimationDrawable) iv.getBackground();
                    frameAnimation.mutate();
                    // mutate keeps this animation's running state apart from other views that use
                    // the same drawable, and one-shot plays the pulse once. Returning here means
                    // the first active parameter decides, and the plain circle below is skipped.
                    frameAnimation.setOneShot(true);
                    frameAnimation.start();
                    return;
                }
            }
        }
        iv.setBackgroundResource(R.drawable.circle);
    }


}
