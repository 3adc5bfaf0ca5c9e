/*
 * Shows one module as a card in a recycler list with its name, icon, last activity time, battery,
 * sleep and security badges, and one row per selected parameter. setData resets the per-module
 * state and calls refresh. refresh rebuilds all parameter rows, redraws the header status and
 * reschedules itself every minute on a Handler. Each parameter update passed to update is posted
 * to that Handler and routed to the battery, sleep-status or single-row refresh. Tapping the
 * header flips an edit mode in which hidden rows reappear with a checkbox that stores a
 * per-parameter Hide setting. dispose stops the blink and the periodic refresh.
 */
package com.lorbefen.homegenieplus.adapters.widgets;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.ModuleRecyclerViewAdapter;
import com.lorbefen.homegenieplus.data.ParameterContext;
import com.lorbefen.homegenieplus.utility.HomeGenieHelper;
import com.lorbefen.homegenieplus.utility.Util;

import java.util.Date;
import java.util.Observable;

public class Sensor extends ModuleRecyclerViewAdapter.BaseHolder {
    /**
     * Flipped by the header tap. While true, rows hidden by their Hide setting are shown with a
     * checkbox, row icons are hidden and rows accept clicks.
     */
    private boolean parameterEditMode = false;

    /**
     * Inflates widget_sensor with attachToRoot false, because the RecyclerView attaches holder
     * views itself.
     */
    public static Sensor getHolder(ViewGroup parent)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View holderView = layoutInflater.inflate(R.layout.widget_sensor, parent, false);
        return new Sensor(holderView);
    }

    /**
     * Set from the status-type parameter refreshed last. It chooses between the looping accent
     * background and the plain circle behind the icon.
     */
    private boolean activeStatus;
    /**
     * Newest UpdateTime among the rows refreshed so far. It is null until a parameter is
     * refreshed, and stays null if that parameter has no time.
     */
    private Date lastUpdateTime;
    private final ImageView image;
    private final TextView title;
    private final TextView status;
    private final TextView battery;
    private final ImageView security;
    private final View led;
    private final LinearLayout parametersContainer;

    /**
     * Created in setData on the calling thread's looper and cleared in dispose. Every posting
     * checks it for null, so nothing new is scheduled after dispose.
     */
    private Handler handyHandler;

    /**
     * Full redraw, posted by refresh every 60 s so the card updates even when no parameter
     * changes.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    public Sensor(@NonNull View itemView) {
        super(itemView);

        RelativeLayout mainContainer = itemView.findViewById(R.id.container_main);
        mainContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        RelativeLayout card_header = itemView.findViewById(R.id.container_header);
        // A header tap switches edit mode and rebuilds all rows, so hidden ones appear or vanish.
        // The transition runs on the itemView's grandparent, which must be a ViewGroup for the
        // cast.
        card_header.setOnClickListener(v -> {
            ViewGroup container = (ViewGroup) itemView.getParent().getParent();
            parameterEditMode = !parameterEditMode;
            Util.beginDefaultTransition(container);
            refreshAllParams();
        });

        image = itemView.findViewById(R.id.widget_image);
        title = itemView.findViewById(R.id.title);
        status = itemView.findViewById(R.id.status);
        battery = itemView.findViewById(R.id.battery_level);
        security = itemView.findViewById(R.id.security_home_away);
        led = itemView.findViewById(R.id.activity_led);

        parametersContainer = itemView.findViewById(R.id.container_media);
    }

    /**
     * Starts R.anim.blink on the battery text. refreshBattery calls it when the level is 15 or
     * less.
     */
    private void batteryBlinkStart(){
        Animation animation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.blink);
        battery.startAnimation(animation);
    }
    /**
     * Resets and detaches any animation on the battery text so it stops blinking. Does nothing
     * when no animation is set.
     */
    private void batteryBlinkStop()
    {
        if(battery != null && battery.getAnimation() != null) {
            battery.getAnimation().reset();
            battery.setAnimation(null);
        }
    }

    /**
     * Lights the activity LED, then after 100 ms sets it to idle, or to offline for Status.Error.
     * Without a Handler the LED stays in the activity state.
     */
    private void blinkActivityLed(final ModuleParameter p)
    {
        led.setBackgroundResource(R.drawable.status_activity);
        if (handyHandler != null) {
            handyHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    led.setBackgroundResource(R.drawable.status_idle);
                    if (p.Name.equals("Status.Error")) {
                        led.setBackgroundResource(R.drawable.status_offline);
                    }
                }
            }, 100);
        }
    }

    /**
     * Counts the rows made visible during one refreshAllParams pass. refreshParameter increments
     * it, and refreshAllParams reads it to show or collapse the list.
     */
    private int visibleParametersCount;

    @Override
    public void setData(ModuleRecyclerViewAdapter.HolderData data)
    {
        super.setData(data);
        // Kept across rebinds. It is created only on the first bind or after dispose has cleared
        // it.
        if (handyHandler == null) {
            handyHandler = new Handler();
        }
        // Clears the previous module's active flag, update time and rows, so rows tagged with old
        // parameter names are not reused.
        activeStatus = false;
        lastUpdateTime = null;
        parametersContainer.removeAllViews();
        refresh();
    }

    @Override
    public void dispose()
    {
        super.dispose();
        batteryBlinkStop();
        // Once the Handler is nulled, update and refresh schedule nothing.
        if (handyHandler != null) {
            handyHandler.removeCallbacks(refreshRunnable);
            handyHandler = null;
        }
    }

    /**
     * Each call carries one changed ModuleParameter. The work is posted to the Handler so views
     * are touched on its thread, and it is dropped after dispose.
     */
    @Override
    public void update(Observable observable, Object updates)
    {
        super.update(observable, updates);
        final ModuleParameter p = (ModuleParameter)updates;
        Log.d(this.getClass().getSimpleName(), p.Name + " -> " + p.Value);
        if (handyHandler != null) handyHandler.post(() -> {
            if (!Util.isNullOrWhiteSpace(p.Value))
                blinkActivityLed(p);
            // Battery and sleep status have their own header badges, so those two parameters skip
            // the parameter-row refresh.
            if (p.Name.equals("Status.Battery")) {
                refreshBattery();
            } else if (p.Name.equals("ZWaveNode.WakeUpSleepingStatus")) {
                refreshSleepingStatus();
            } else {
                refreshParameter(p, true);
            }
        });
    }

    /**
     * Redraws everything, then cancels any pending periodic refresh before posting a new one, so
     * at most one stays queued per holder.
     */
    private void refresh()
    {
        title.setText(data.module.getDisplayName());
        refreshAllParams();
        refreshStatus();
        if (handyHandler != null) {
            handyHandler.removeCallbacks(refreshRunnable);
            handyHandler.postDelayed(refreshRunnable, 60000);
        }
    }

    /**
     * Single rows may set the container visible as they go, but the final count decides. For
     * example, two rows that are both hidden give a count of 0, and the list collapses.
     */
    private void refreshAllParams()
    {
        visibleParametersCount = 0;
        for (ModuleParameter p : data.module.Properties) {
            refreshParameter(p, false);
        }
        if (visibleParametersCount > 0) {
            parametersContainer.setVisibility(View.VISIBLE);
        } else {
            parametersContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The helper formats the value, and the level is read back from that text with the percent
     * sign removed. For example, "12%" gives 12, which is at or below 15 and starts the blink,
     * while "16%" stops it. With no value, the badge gets the unknown icon and is hidden.
     */
    private void refreshBattery()
    {
        ModuleParameter mp = data.module.getParameter("Status.Battery");
        if (mp != null && mp.Value != null) {
            final ParameterContext pc = HomeGenieHelper.getParameterContext(itemView.getContext(), data.module, mp.Name, mp.Value);
            battery.setText(String.format("%s", pc.valueText));
            battery.setCompoundDrawablesWithIntrinsicBounds(pc.iconResource, 0, 0, 0);
            battery.setVisibility(View.VISIBLE);
            double lowlevel = 15;
            double batteryLevel = Module.getDoubleValue(pc.valueText.replace("%", ""));
            if (batteryLevel <= lowlevel) {
                batteryBlinkStart();
            } else {
                batteryBlinkStop();
            }
        } else {
            battery.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_battery_unknown_yellow_800_24dp, 0, 0, 0);
            battery.setVisibility(View.GONE);
        }
    }

    /**
     * Only names with the prefixes below get a row; Status.Battery is excluded and other names
     * return null. Each row is found by a tag equal to the parameter name, and is created and
     * appended the first time.
     */
    private ParameterContext refreshParameter(final ModuleParameter p, final boolean bumpWhenActive)
    {
        ParameterContext pc = null;
        if (!p.Name.equals("Status.Battery") &&
            (
                // let's carefully cherry pick some controller's properties
                p.Name.startsWith("Sensor.") ||
                p.Name.startsWith("Status.") ||
                p.Name.startsWith("Meter.") ||
                p.Name.startsWith("StatusWidget.") ||
                p.Name.equals("Receiver.RawData")
            )
        ) {
            pc = HomeGenieHelper.getParameterContext(itemView.getContext(), data.module, p.Name, p.Value);
            RelativeLayout view = parametersContainer.findViewWithTag(p.Name);
            if (view == null) {
                // Parameter new to the view
                view = (RelativeLayout) LayoutInflater.from(itemView.getContext()).inflate(R.layout.widget_sensor_parameter, null);
                view.setTag(p.Name);
                view.setOnClickListener(v -> {
                    if (parameterEditMode) {
                        CheckBox check = v.findViewById(R.id.check_hide);
                        check.setChecked(!check.isChecked());
                        setParameter("", v.getTag() + ".Hide", check.isChecked() ? "false" : "true");
                    }
                });
                parametersContainer.addView(view);
            }
            // A row counts as hidden when its Hide setting is true or its value is null or empty.
            // The checkbox shows the inverse.
            boolean isHidden = getParameterAsBoolean("", p.Name + ".Hide", false) || (p.Value == null || p.Value.isEmpty());
            view.findViewById(R.id.check_hide_container).setVisibility(parameterEditMode ? View.VISIBLE : View.GONE);
            CheckBox hideCheck = view.findViewById(R.id.check_hide);
            hideCheck.setChecked(!isHidden);
            // Rows whose context reports canBeHidden are always gone. Rows hidden by their setting
            // or by an empty value show only in edit mode.
            if (pc.canBeHidden || (isHidden && !parameterEditMode)) {
                view.setVisibility(View.GONE);
            } else {
                visibleParametersCount++;
                view.setVisibility(View.VISIBLE);
                // A row shown by a single update also shows the list, which may have collapsed.
                parametersContainer.setVisibility(View.VISIBLE);
                // Rows take clicks only in edit mode, so a tap outside it does nothing.
                view.setClickable(parameterEditMode);
            }
            ImageView icon = view.findViewById(R.id.icon);
            int iconRes = pc.iconResource;
            // The icon is set only when the context supplies one; otherwise the row keeps the icon
            // it had before.
            if (iconRes != 0) {
                icon.setImageResource(iconRes);
            }
            icon.setVisibility(parameterEditMode ? View.GONE : View.VISIBLE);
            // The caption drops everything up to the first dot and turns the remaining dots into
            // spaces. For example, "Sensor.Temperature" becomes "Temperature" and
            // "Meter.Watts.Total" becomes "Watts Total". A name starting with a dot keeps its
            // whole text.
            String caption = p.Name;
            if (p.Name.indexOf(".") > 0) {
                caption = p.Name.substring(p.Name.indexOf(".") + 1);
            }
            caption = caption.replace(".", " ");
            TextView captionTextView = view.findViewById(R.id.caption);
            captionTextView.setText(caption);
            TextView valueTextView = view.findViewById(R.id.title);
            valueTextView.setText(pc.valueText);
            // Only status-type parameters set the active flag, and the last one refreshed wins.
            if (pc.isStatusParameter) {
                activeStatus = pc.hasActiveStatus;
            }
            // Keeps the newest time: it is replaced when unset or when this parameter's time is
            // later. For example, 10:05 replaces 10:02, but 10:02 never replaces 10:05.
            if (lastUpdateTime == null || (p.UpdateTime != null && lastUpdateTime.getTime() < p.UpdateTime.getTime())) {
                lastUpdateTime = p.UpdateTime;
            }
            // The header is redrawn after each row so the active flag and time just set show at
            // once.
            refreshStatus();
        }
        return pc;
    }

    private void refreshStatus()
    {
        if (data.module.getConnector() != null) {
            image.setImageURI(data.module.getIconUri(itemView.getContext()));
        }
        if (activeStatus) {
            image.setBackgroundResource(R.drawable.circle_accent_animation);
            AnimationDrawable anim = (AnimationDrawable)image.getBackground();
            // mutate gives this view its own drawable state, so looping it does not affect other
            // views using the same drawable.
            anim.mutate();
            anim.setOneShot(false);
            anim.start();
        } else {
            image.setBackgroundResource(R.drawable.circle);
        }
        refreshActivityTime(status, lastUpdateTime);
        refreshBattery();
        refreshSleepingStatus();
        // The shield starts hidden and is shown only for modules whose HomeGenie.SecuritySensor is
        // "on". It is blue when the state is "Home" and SecurityTriggerHome is also "on", and red
        // when the state is "Away". Any other state, including the default "0", leaves it hidden.
        security.setVisibility(View.GONE);
        if (MainActivity.getInstance() != null && data.module.getConnector() != null) {
            Module module = data.module.getConnector().getModule("HomeAutomation.HomeGenie.Automation", "90");
            if (module != null) {
                String securityState = HomeGenieHelper.getParameterValueOrDefault(module, "HomeGenie.SecurityArmed", "0");
                String isSecuritySensor = HomeGenieHelper.getParameterValueOrDefault(data.module, "HomeGenie.SecuritySensor", "");
                String isTriggerHome = HomeGenieHelper.getParameterValueOrDefault(data.module, "HomeGenie.SecurityTriggerHome", "");
                if (isSecuritySensor.compareToIgnoreCase("on") == 0) {
                    if (securityState.equals("Home") && isTriggerHome.compareToIgnoreCase("on") == 0) {
                        security.setVisibility(View.VISIBLE);
                        security.setImageResource(R.drawable.ic_security_blue_900_24dp);
                    } else if (securityState.equals("Away")) {
                        security.setVisibility(View.VISIBLE);
                        security.setImageResource(R.drawable.ic_security_red_900_24dp);
                    }
                }
            }
        }
    }

    /**
     * Shows the sleeping badge only when ZWaveNode.WakeUpSleepingStatus is exactly "1". A missing
     * or different value hides it.
     */
    public void refreshSleepingStatus() {
        ModuleParameter mp = data.module.getParameter("ZWaveNode.WakeUpSleepingStatus");
        boolean sleepingStatus = (mp != null && mp.Value != null && mp.Value.equals("1"));
        if (sleepingStatus) {
            itemView.findViewById(R.id.status_sleeping).setVisibility(View.VISIBLE);
        } else {
            itemView.findViewById(R.id.status_sleeping).setVisibility(View.GONE);
        }
    }
}
