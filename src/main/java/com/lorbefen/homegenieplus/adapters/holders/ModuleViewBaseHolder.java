/*
 * Builds a compact row view for one module and keeps it up to date by observing that module. The
 * constructor inflates the view, tells the click listener the view exists, registers as an
 * observer and draws once. Each notification then redraws the title, the time since the latest
 * update, the icon and the status ring on the activity's UI thread, and blinks the activity LED
 * for the changed parameter. dispose stops observing and takes the view out of its parent, which
 * ModuleListViewAdapter does for modules that leave its list.
 */
package com.lorbefen.homegenieplus.adapters.holders;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.utility.HomeGenieHelper;
import com.lorbefen.homegenieplus.utility.Util;

import java.util.Arrays;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class ModuleViewBaseHolder implements Observer {

    public interface ModuleViewClickListener {
        void onItemViewCreated(ModuleViewBaseHolder listItemView);
        void onItemClick(ModuleViewBaseHolder clickedItemView);
        void onItemSettingsClick(ModuleViewBaseHolder clickedItemView);
    }

    private final Context context;
    private final com.lorbefen.homegenie.core.data.Module module;
    private final View itemView;
    private View activityLed;
    protected ModuleViewClickListener listener;

    private ImageView iconImage;
    private TextView titleText;
    private TextView subTitleText;

    public ModuleViewBaseHolder(@NonNull Context context, @NonNull com.lorbefen.homegenie.core.data.Module module, ModuleViewClickListener listener) {

        this.context = context;
        this.module = module;
        this.listener = listener;
        // createModuleView is overridable, so a subclass version runs before the subclass's own
        // constructor body.
        this.itemView = createModuleView(context, module);

        if (listener != null) {
            listener.onItemViewCreated(this);
        }

        // Registering before the first refresh means a later change to the module also redraws
        // this row.
        module.addObserver(this);
        this.refresh();
    }

    /**
     * For a subclass that builds, observes and draws its own view: nothing is built or observed
     * here.
     */
    protected ModuleViewBaseHolder() {
        // Fields stay null, so the base update and dispose steps cannot be used unless a subclass
        // supplies its own.
        this.context = null;
        this.module = null;
        this.itemView = null;
    }

    private void blinkActivityLed(View view, final ModuleParameter parameter) {
        // getHandler is non-null only while the view is attached, so detached rows and the null
        // parameter from refresh never blink.
        if (itemView != null && itemView.getHandler() != null && parameter != null) {
            if (activityLed != null && !Util.isNullOrWhiteSpace(parameter.Value)) {
                activityLed.setBackgroundResource(R.drawable.status_activity);
                // After 100 ms the LED drops back to idle, or shows offline if the changed
                // parameter is Status.Error.
                itemView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activityLed.setBackgroundResource(R.drawable.status_idle);
                        if (parameter.Name.equals("Status.Error")) {
                            activityLed.setBackgroundResource(R.drawable.status_offline);
                        }
                    }
                }, 100);
            }
        }
    }

    public View createModuleView(Context context, com.lorbefen.homegenie.core.data.Module module) {

        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.row_module_item_mini, null);

        titleText = v.findViewById(R.id.title);
        subTitleText = v.findViewById(R.id.subtitle);
        iconImage = v.findViewById(R.id.icon);
        activityLed = v.findViewById(R.id.activity_led);

        // button settings
        View buttonSettings = v.findViewById(R.id.button_settings);
        buttonSettings.setOnClickListener((View cv) -> {
            if (listener != null) {
                listener.onItemSettingsClick(ModuleViewBaseHolder.this);
            }
        });

        // item click
        v.setOnClickListener((View cv) -> {
            if (listener != null) {
                listener.onItemClick(ModuleViewBaseHolder.this);
            }
        });

        return v;
    }

    public void dispose() {
        module.deleteObserver(this);
        if (itemView.getParent() != null) {
            ((ViewGroup)itemView.getParent() ).removeView(itemView);
        }
    }

    public View getItemView() {
        return itemView;
    }

    public com.lorbefen.homegenie.core.data.Module getModule() { return module; }

    public void refresh() {
        update(null, null);
    }

    @Override
    public void update(Observable o, Object arg) {

        // Observers are expected to pass the changed ModuleParameter; refresh passes null, which
        // redraws without a blink.
        final ModuleParameter parameter = (ModuleParameter) arg;

        Runnable updateUiTask = new Runnable() {
            @Override
            public void run() {
                updateModuleView(itemView, module);
                blinkActivityLed(itemView, parameter);
            }
        };

        // run the view update on the host activity's UI thread
        Activity fa = (AppCompatActivity) itemView.getContext();
        // The context is cast to an activity, so this holder must be built with an activity
        // context.
        if (fa != null) {
            fa.runOnUiThread(updateUiTask);
        } else {
            // otherwise run it directly
            updateUiTask.run();
        }

    }

    public void updateModuleView(View v, com.lorbefen.homegenie.core.data.Module module) {
        if (v == null) return;

        // module label
        titleText.setText(module.getDisplayName());

        // Watts readings are left out of the last-seen time, so the subtitle does not move on
        // every power-meter update.
        String[] _ignore_parameter = new String[] {
                "Meter.Watts"
        };

        Date latestUpdate = null;
        for (ModuleParameter mp : module.Properties) {
            if (!Arrays.asList(_ignore_parameter).contains(mp.Name)) {
                // Keeps the newest update time; for example, with a level change 5 s ago and a
                // watts change 1 s ago, the subtitle is based on the level change.
                if (latestUpdate == null || mp.UpdateTime.getTime() > latestUpdate.getTime()) {
                    latestUpdate = mp.UpdateTime;
                }
            }
        }

        subTitleText.setText(latestUpdate != null ? String.format("%s", Util.getElapsedTime(latestUpdate)) : "Not seen yet.");

        // module icon
        iconImage.setImageURI(null);  // reset for reuse purpose
        // Separator entries show a label icon and other modules show their connector icon; a
        // module with neither keeps the cleared image.
        if (module.Domain.equals("HomeGenie.UI.Separator")) {
            iconImage.setImageResource(R.drawable.ic_label_outline_pink_800_36dp);
        } else if (module.getConnector() != null ) {
            iconImage.setImageURI(module.getIconUri(v.getContext()));
        }

        // module status - turn on icon if relative status is on
        for (ModuleParameter mp : module.Properties) {
            // Uses the same filter as the checkbox row: sensor, status, meter and status-widget
            // values plus raw receiver data, with battery level excluded.
            if (!mp.Name.equals("Status.Battery") && (mp.Name.startsWith("Sensor.") || mp.Name.startsWith("Status.") || mp.Name.startsWith("Meter.") || mp.Name.startsWith("StatusWidget.") || mp.Name.equals("Receiver.RawData"))) {
                if (HomeGenieHelper.getParameterContext(context, module, mp.Name, mp.Value).hasActiveStatus) {
                    iconImage.setBackgroundResource(R.drawable.circle_accent_animation);
                    AnimationDrawable frameAnimation = (AnimationDrawable) iconImage.getBackground();
                    // mutate keeps this pulse apart from other views using the drawable. The
                    // one-shot animation plays once, and the return lets the first active
                    // parameter win over the plain circle below.
                    frameAnimation.mutate();
                    frameAnimation.setOneShot(true);
                    frameAnimation.start();
                    return;
                }
            }
        }
        iconImage.setBackgroundResource(R.drawable.circle);

    }

}
